package com.rsa.cryptoj.signature;

import com.rsa.crypto.SecureRandom;

/**
 * Runs before a secret is drawn from a random.
 */
final class RandomChecks {

  private RandomChecks() {
  }

  static void check(final SecureRandom random) {
    if (FipsModule.isCspReseedEnabled()) {
      random.reseed();
    }
  }
}
