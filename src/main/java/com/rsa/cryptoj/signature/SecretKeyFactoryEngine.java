/*
 * Adapts a JDK SecretKeyFactory to SecretKeyFactorySpi by forwarding each call. When the factory
 * is null, generate wraps a SecretKeySpec's bytes, translate re-wraps the key's encoding, and
 * key-spec export is refused.
 */
package com.rsa.cryptoj.signature;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JDK secret key factory; for "AES" and "RC2", which the JDK has none of, the key is made here
 * from a SecretKeySpec's bytes.
 */
final class SecretKeyFactoryEngine extends SecretKeyFactorySpi {

  private final String algorithm;
  private final SecretKeyFactory factory;

  SecretKeyFactoryEngine(final String algorithm) throws NoSuchAlgorithmException {
    this.algorithm = algorithm;
    // The comparison is case-sensitive, so "aes" goes to the JDK lookup instead.
    factory = algorithm.equals("AES") || algorithm.equals("RC2") ? null
        : SecretKeyFactory.getInstance(algorithm);
  }

  @Override
  public SecretKey engineGenerateSecret(final KeySpec keySpec) throws InvalidKeySpecException {
    if (factory != null) {
      return factory.generateSecret(keySpec);
    }
    if (!(keySpec instanceof SecretKeySpec)) {
      throw new InvalidKeySpecException("A SecretKeySpec is required for " + algorithm + ".");
    }
    // The new key takes this engine's algorithm name, whatever the spec named; a spec for "DES"
    // given here yields an "AES" key.
    return new SecretKeySpec(((SecretKeySpec) keySpec).getEncoded(), algorithm);
  }

  @Override
  public KeySpec engineGetKeySpec(final SecretKey key, final Class keySpec)
      throws InvalidKeySpecException {
    if (factory == null) {
      throw new InvalidKeySpecException("No key specs for " + algorithm + ".");
    }
    return factory.getKeySpec(key, keySpec);
  }

  @Override
  public SecretKey engineTranslateKey(final SecretKey key) throws InvalidKeyException {
    if (factory == null) {
      // The key's algorithm is not checked; only its encoded bytes are kept.
      return new SecretKeySpec(key.getEncoded(), algorithm);
    }
    return factory.translateKey(key);
  }
}
