/*
 * Stand-in for the crypto module (JCM): the source of seed material for its random generators.
 */
package com.rsa.crypto;

public interface EntropySource {

  byte[] generateSeed(int numBytes);
}
