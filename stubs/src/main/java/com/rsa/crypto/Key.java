/*
 * Stand-in for the crypto module (JCM): a key held by the module.
 */
package com.rsa.crypto;

public interface Key {

  String getAlg();

  /** The key size in bits. */
  int getKeySize();

  void clearSensitiveData();
}
