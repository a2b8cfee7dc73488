package com.rsa.cryptoj.signature;

/**
 * Unchecked failure to decode or encode an ASN.1 value, such as malformed or truncated DER.
 */
public class AsnException extends RuntimeException {

  public AsnException(final String message) {
    super(message);
  }
}
