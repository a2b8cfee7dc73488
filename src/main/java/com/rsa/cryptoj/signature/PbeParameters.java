/*
 * Common view of password-based encryption settings: salt, iteration count, optional IV and the
 * name of the key-derivation algorithm.
 */
package com.rsa.cryptoj.signature;

public interface PbeParameters {

  public static final String PBKDF2_ALGORITHM = "PBKDF2WithSHA1";
  public static final String DES_EDE_CIPHER = "DES_EDE/CBC/PKCS5PADDING";

  byte[] getSalt();

  int getIterationCount();

  byte[] getIv();

  String getPbeAlgorithm();
}
