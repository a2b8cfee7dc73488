/*
 * Rebuilds a JDK RSA key as a module key through the module's KeyBuilder, passing each BigInteger
 * component through DataConverter.toByteArray. Keys of the Jsafe types give null. Any key that is
 * not an RSA private CRT, private or public key is refused.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Turns JDK keys into keys of the crypto module.
 */
final class KeyConverter {

  private KeyConverter() {
  }

  /** The module key; null for a key that already holds one (JsafePublicKey, JsafePrivateKey). */
  static com.rsa.crypto.Key convert(final Key key, final String alg, final CryptoModule module)
      throws InvalidKeyException {
    // Such keys are not rebuilt; the caller must take the module key from the key object itself.
    if (key instanceof JsafePublicKey || key instanceof JsafePrivateKey) {
      return null;
    }
    final KeyBuilder builder = module.getKeyBuilder();
    // RSAPrivateCrtKey extends RSAPrivateKey, so this test must come first, or the CRT components
    // would be dropped for the two-value form.
    if (key instanceof RSAPrivateCrtKey) {
      final RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
      return builder.newRSAPrivateCrtKey(DataConverter.toByteArray(k.getModulus()),
          DataConverter.toByteArray(k.getPublicExponent()),
          DataConverter.toByteArray(k.getPrivateExponent()),
          DataConverter.toByteArray(k.getPrimeP()), DataConverter.toByteArray(k.getPrimeQ()),
          DataConverter.toByteArray(k.getPrimeExponentP()),
          DataConverter.toByteArray(k.getPrimeExponentQ()),
          DataConverter.toByteArray(k.getCrtCoefficient()));
    }
    if (key instanceof RSAPrivateKey) {
      final RSAPrivateKey k = (RSAPrivateKey) key;
      return builder.newRSAPrivateKey(DataConverter.toByteArray(k.getModulus()),
          DataConverter.toByteArray(k.getPrivateExponent()));
    }
    if (key instanceof RSAPublicKey) {
      final RSAPublicKey k = (RSAPublicKey) key;
      return builder.newRSAPublicKey(DataConverter.toByteArray(k.getModulus()),
          DataConverter.toByteArray(k.getPublicExponent()));
    }
    // alg only shapes the message: an EC key passed with alg "RSA" gives "Not an RSA key: "
    // followed by its class name.
    throw new InvalidKeyException("Not an " + alg + " key: " + key.getClass().getName());
  }
}
