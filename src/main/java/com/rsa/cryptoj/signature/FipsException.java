package com.rsa.cryptoj.signature;

/**
 * Unchecked failure of a FIPS 140 setting or module requirement.
 */
public class FipsException extends RuntimeException {

  public FipsException(final String message) {
    super(message);
  }
}
