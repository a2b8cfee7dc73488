package com.rsa.cryptoj.signature;

import com.rsa.crypto.CryptoModule;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Finds the ciphers, MACs and key factories the key store uses. They are the JDK's, looked up
 * under the JDK's names for the names the key store asks for.
 */
final class ServiceLookup {

  private static final String PKCS12 = "PKCS12";

  private ServiceLookup() {
  }

  /**
   * "PKCS12PBEWithSHA1AndDESede" gives the JDK's "PBEWithSHA1AndDESede"; "AES", "DESede" and
   * "RC2" take their mode and padding from the engine.
   */
  static CipherEngine getCipher(final String name, final CryptoProvider config,
      final List<CryptoService> services) throws NoSuchAlgorithmException {
    return new CipherEngine(name.startsWith(PKCS12) ? name.substring(PKCS12.length()) : name);
  }

  /** "HmacPKCS12PBESHA256" gives "HmacPBESHA256", "HmacPKCS12PBESHA512-224" "HmacPBESHA512/224". */
  static MacEngine getMac(final String name, final CryptoProvider config,
      final List<CryptoService> services) throws NoSuchAlgorithmException {
    return new MacEngine(name.replace(PKCS12, "").replace('-', '/'));
  }

  /**
   * "PKCS12PBE" makes password keys for the PKCS #12 ciphers and MACs; "PBKDF2WithSHA256" is
   * "PBKDF2WithHmacSHA256"; "AES" and "RC2" keys are made by the engine itself.
   */
  static SecretKeyFactoryEngine getSecretKeyFactory(final String name,
      final CryptoProvider config, final List<CryptoService> services, final CryptoModule module)
      throws NoSuchAlgorithmException {
    if (name.equals("PKCS12PBE")) {
      return new SecretKeyFactoryEngine("PBE");
    }
    if (name.startsWith("PBKDF2With")) {
      return new SecretKeyFactoryEngine(name.replace("With", "WithHmac"));
    }
    return new SecretKeyFactoryEngine(name);
  }

  static KeyFactoryEngine getKeyFactory(final String name, final CryptoProvider config,
      final List<CryptoService> services, final CryptoModule module)
      throws NoSuchAlgorithmException {
    return new KeyFactoryEngine(name);
  }
}
