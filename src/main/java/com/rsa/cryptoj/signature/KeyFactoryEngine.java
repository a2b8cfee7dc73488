/*
 * Adapts a JDK KeyFactory to KeyFactorySpi. The constructor looks the algorithm up once, and each
 * engine method forwards to that factory unchanged, so keys, specs and exceptions are those of the
 * provider the JDK selects.
 */
package com.rsa.cryptoj.signature;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * A JDK key factory ("RSA", "EC", "DSA").
 */
final class KeyFactoryEngine extends KeyFactorySpi {

  private final KeyFactory factory;

  KeyFactoryEngine(final String algorithm) throws NoSuchAlgorithmException {
    // KeyFactory.getInstance takes the most preferred installed provider of the algorithm; a
    // NoSuchAlgorithmException from it leaves the engine unbuilt.
    factory = KeyFactory.getInstance(algorithm);
  }

  @Override
  public PublicKey engineGeneratePublic(final KeySpec keySpec) throws InvalidKeySpecException {
    return factory.generatePublic(keySpec);
  }

  @Override
  public PrivateKey engineGeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {
    return factory.generatePrivate(keySpec);
  }

  @Override
  public <T extends KeySpec> T engineGetKeySpec(final Key key, final Class<T> keySpec)
      throws InvalidKeySpecException {
    return factory.getKeySpec(key, keySpec);
  }

  @Override
  public Key engineTranslateKey(final Key key) throws InvalidKeyException {
    return factory.translateKey(key);
  }
}
