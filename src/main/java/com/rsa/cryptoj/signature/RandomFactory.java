package com.rsa.cryptoj.signature;

import com.rsa.crypto.SecureRandom;

/**
 * The random a caller gets: its own generator when it gives one, else the provider's module
 * random.
 */
final class RandomFactory {

  private RandomFactory() {
  }

  static SecureRandom getRandom(final java.security.SecureRandom sr, final CryptoProvider config) {
    if (sr == null) {
      return config.getModuleRandom();
    }
    return new SecureRandom() {
      @Override
      public void nextBytes(final byte[] bytes) {
        sr.nextBytes(bytes);
      }

      /** The caller's generator keeps its own seeding. */
      @Override
      public void reseed() {
      }
    };
  }
}
