package com.rsa.cryptoj.signature;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

/**
 * Seed material for the crypto module's random generators, drawn from the platform.
 */
final class EntropySources {

  private static final SecureRandom PLATFORM = new SecureRandom();

  private EntropySources() {
  }

  static EntropySource getEntropySource() {
    return new EntropySource() {
      @Override
      public byte[] generateSeed(final int numBytes) {
        return PLATFORM.generateSeed(numBytes);
      }
    };
  }
}
