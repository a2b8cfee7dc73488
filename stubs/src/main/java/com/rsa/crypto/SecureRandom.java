/*
 * Stand-in for the crypto module (JCM): a random generator of the module.
 */
package com.rsa.crypto;

public interface SecureRandom {

  void nextBytes(byte[] bytes);

  /** Draws fresh seed material from the entropy source. */
  void reseed();
}
