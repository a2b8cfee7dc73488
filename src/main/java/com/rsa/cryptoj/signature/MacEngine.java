/*
 * Adapts a javax.crypto.Mac, found by name in the constructor, to MacSpi by forwarding each call,
 * so key checks, MAC length and output all come from that Mac.
 */
package com.rsa.cryptoj.signature;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * A JDK MAC under its JDK name.
 */
final class MacEngine extends MacSpi {

  private final Mac mac;

  MacEngine(final String algorithm) throws NoSuchAlgorithmException {
    mac = Mac.getInstance(algorithm);
  }

  @Override
  public int engineGetMacLength() {
    return mac.getMacLength();
  }

  @Override
  public void engineInit(final Key key, final AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Must run before any update or doFinal, or the wrapped Mac throws IllegalStateException.
    mac.init(key, params);
  }

  @Override
  public void engineUpdate(final byte input) {
    mac.update(input);
  }

  @Override
  public void engineUpdate(final byte[] input, final int offset, final int len) {
    mac.update(input, offset, len);
  }

  @Override
  public byte[] engineDoFinal() {
    // The wrapped Mac resets after doFinal, so it is ready for a new message under the same key.
    return mac.doFinal();
  }

  @Override
  public void engineReset() {
    mac.reset();
  }

  /** Wipes what the MAC has taken in. */
  void clear() {
    mac.reset();
  }
}
