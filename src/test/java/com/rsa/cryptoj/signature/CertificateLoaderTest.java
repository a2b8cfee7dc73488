/*
 * Checks both CertificateLoader paths. RAW_CERT_LOADER rebuilds a certificate from its DER bytes
 * in an OctetStringValue. ENCRYPTED_CERT_LOADER decrypts an EncryptedData under the password and
 * returns null when the password is null. encrypted() builds that EncryptedData with a JDK PBE
 * cipher. The second test first re-parses it with AsnCodec.decode, so the loader works on a
 * decoded value rather than the one built in memory.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.PASSWORD;
import static com.rsa.cryptoj.signature.KeyStores.PROVIDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.cert.Certificate;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

class CertificateLoaderTest {

  @Test
  void loadsPlainAndEncryptedCertificates() throws Exception {
    final List<CryptoService> services = PROVIDER.getCryptoServices();
    final Certificate cert = KeyStores.other();
    assertEquals(cert, CertificateLoader.RAW_CERT_LOADER.load(
        new OctetStringValue(cert.getEncoded()), null, PROVIDER, services));

    final CertificateLoader loader = CertificateLoader.ENCRYPTED_CERT_LOADER;
    assertEquals(cert, loader.load(encrypted(cert), PASSWORD, PROVIDER, services));
    // A null password gives null instead of an exception.
    assertNull(loader.load(encrypted(cert), null, PROVIDER, services));
  }

  @Test
  void loadsFromDecodedEncryptedData() throws Exception {
    final Certificate cert = KeyStores.other();
    // The built value is encoded and decoded again as EncryptedData, so the loader sees the
    // structure a parser produces.
    final AsnValue decoded = AsnCodec.decode("EncryptedData", encrypted(cert).getEncoded(), 0);
    final CertificateLoader loader = CertificateLoader.ENCRYPTED_CERT_LOADER;
    assertEquals(cert, loader.load(decoded, PASSWORD, PROVIDER, PROVIDER.getCryptoServices()));
    assertNull(loader.load(decoded, null, PROVIDER, PROVIDER.getCryptoServices()));
  }

  /** An EncryptedData holding cert under PASSWORD, built by AsnCodec.encode. */
  static AsnValue encrypted(final Certificate cert) throws Exception {
    // A fixed 20-byte salt and 2048 iterations; the same salt and count are written into the
    // encoded parameters below, so the loader derives the same key.
    final byte[] salt = new byte[20];
    final Cipher cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
    cipher.init(Cipher.ENCRYPT_MODE,
        SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(PASSWORD)),
        new PBEParameterSpec(salt, 2048));
    // Version 0, then the encrypted content info: content type data, the PBE parameters, and the
    // ciphertext tagged implicitly as [0].
    return AsnCodec.encode("EncryptedData", new Object[] {0, new Object[] {
        PkcsOid.DATA.toAsn(), Pkcs12Parameters.encodeParams(salt, 2048),
        new OctetStringValue(cipher.doFinal(cert.getEncoded())).withTagImplicit(AsnCodec.tag(0))}});
  }
}
