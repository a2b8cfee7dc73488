/*
 * Wraps key identifier bytes so that two identifiers compare equal by content, which lets them
 * serve as hash keys.
 */
package com.rsa.cryptoj.signature;

import java.util.Arrays;

class KeyIdentifier {

  private final byte[] bytes;

  KeyIdentifier(final byte[] bytes) {
    // The array is kept by reference, so later changes through the caller or getBytes show
    // through.
    this.bytes = bytes;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof KeyIdentifier)) {
      return false;
    }
    return Arrays.equals(this.bytes, ((KeyIdentifier) o).bytes);
  }

  public byte[] getBytes() {
    return this.bytes;
  }

  @Override
  public int hashCode() {
    // Sum of the identifier bytes
    int temp = 0;
    // Equal arrays give equal sums, which keeps this consistent with equals; bytes are signed, so
    // {1, -1} hashes to 0.
    for (int i = 0; i < bytes.length; i++) {
      temp = temp + bytes[i];
    }
    return temp;
  }

}
