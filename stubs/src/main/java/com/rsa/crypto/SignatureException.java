/*
 * Stand-in for the crypto module (JCM): a failure while signing or verifying.
 */
package com.rsa.crypto;

public class SignatureException extends CryptoException {

  public SignatureException(String message) {
    super(message);
  }
}
