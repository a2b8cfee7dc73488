/*
 * Wraps a JDK Cipher as a CipherSpi. The mode and padding calls only record strings, and each
 * engineInit builds a new Cipher for the full transformation and initializes it. After that,
 * update, doFinal and the getters all go to that Cipher. Before the first init, the getters see
 * the Cipher that the constructor made from the bare algorithm.
 */
package com.rsa.cryptoj.signature;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * A JDK cipher, made on init from the algorithm and the mode and padding set before.
 */
final class CipherEngine extends CipherSpi {

  private final String algorithm;
  private String mode;
  private String padding;
  /**
   * Replaced on every init; null after clear.
   */
  private Cipher cipher;

  CipherEngine(final String algorithm) throws NoSuchAlgorithmException {
    this.algorithm = algorithm;
    // Fails here on a name the JDK does not know.
    cipher = newCipher(algorithm);
  }

  @Override
  public void engineSetMode(final String mode) {
    // Takes effect only at the next engineInit; the current cipher keeps its old mode.
    this.mode = mode;
  }

  @Override
  public void engineSetPadding(final String padding) {
    this.padding = padding;
  }

  @Override
  public int engineGetBlockSize() {
    return cipher.getBlockSize();
  }

  @Override
  public int engineGetOutputSize(final int inputLen) {
    return cipher.getOutputSize(inputLen);
  }

  @Override
  public byte[] engineGetIV() {
    return cipher.getIV();
  }

  @Override
  public AlgorithmParameters engineGetParameters() {
    return cipher.getParameters();
  }

  @Override
  public void engineInit(final int opmode, final Key key, final SecureRandom random)
      throws InvalidKeyException {
    newCipher().init(opmode, key, random);
  }

  @Override
  public void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // With no random, init is called without one so that the JDK cipher picks its own source of
    // randomness.
    if (random == null) {
      newCipher().init(opmode, key, params);
    } else {
      newCipher().init(opmode, key, params, random);
    }
  }

  @Override
  public void engineInit(final int opmode, final Key key, final AlgorithmParameters params,
      final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    newCipher().init(opmode, key, params, random);
  }

  @Override
  public byte[] engineUpdate(final byte[] input, final int offset, final int len) {
    return cipher.update(input, offset, len);
  }

  @Override
  public int engineUpdate(final byte[] input, final int offset, final int len,
      final byte[] output, final int outputOffset) throws ShortBufferException {
    return cipher.update(input, offset, len, output, outputOffset);
  }

  @Override
  public byte[] engineDoFinal(final byte[] input, final int offset, final int len)
      throws IllegalBlockSizeException, BadPaddingException {
    return cipher.doFinal(input, offset, len);
  }

  @Override
  public int engineDoFinal(final byte[] input, final int offset, final int len,
      final byte[] output, final int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher.doFinal(input, offset, len, output, outputOffset);
  }

  /** Drops the JDK cipher and its key. */
  void clear() {
    cipher = null;
  }

  private Cipher newCipher() throws InvalidKeyException {
    try {
      // With mode null, padding is ignored and the algorithm alone is used; otherwise, for
      // example, algorithm AES, mode CBC and padding PKCS5Padding give AES/CBC/PKCS5Padding.
      cipher = newCipher(mode == null ? algorithm : algorithm + "/" + mode + "/" + padding);
      return cipher;
    } catch (NoSuchAlgorithmException e) {
      // engineInit may not throw NoSuchAlgorithmException, so an unknown transformation is
      // reported as InvalidKeyException, with the original kept as its cause.
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  private static Cipher newCipher(final String transformation) throws NoSuchAlgorithmException {
    try {
      // Looked up among all registered providers, not tied to this one.
      return Cipher.getInstance(transformation);
    } catch (NoSuchPaddingException e) {
      // A padding the JDK does not know becomes NoSuchAlgorithmException, the one checked
      // exception the constructor declares.
      throw new NoSuchAlgorithmException(e.getMessage(), e);
    }
  }
}
