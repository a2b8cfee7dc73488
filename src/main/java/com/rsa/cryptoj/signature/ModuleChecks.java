package com.rsa.cryptoj.signature;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;

/**
 * What FIPS 140 mode refuses before an operation starts.
 */
final class ModuleChecks {

  /** java.security.Signature's SIGN state. */
  private static final int SIGN = 2;

  private static final int MIN_RSA_BITS = 2048;

  private ModuleChecks() {
  }

  /**
   * In FIPS 140 mode, signing refuses an MD2 or MD5 algorithm name and an RSA key under 2048 bits.
   */
  static void check(final int op, final CryptoModule module, final Object keyOrAlgorithm) {
    if (op != SIGN || FipsModule.getFipsInitialMode() != 0) {
      return;
    }
    if (keyOrAlgorithm instanceof String) {
      final String name = ((String) keyOrAlgorithm).toUpperCase();
      if (name.contains("MD2") || name.contains("MD5")) {
        throw new CryptoException(keyOrAlgorithm + " is not allowed in FIPS 140 mode.");
      }
    } else if (keyOrAlgorithm instanceof Key) {
      final Key key = (Key) keyOrAlgorithm;
      if ("RSA".equals(key.getAlg()) && key.getKeySize() < MIN_RSA_BITS) {
        throw new CryptoException("RSA keys under " + MIN_RSA_BITS
            + " bits cannot sign in FIPS 140 mode.");
      }
    }
  }
}
