package com.rsa.cryptoj.signature;

import java.math.BigInteger;
import java.util.Arrays;

final class DataConverter {

  private DataConverter() {
  }

  /** Big-endian: { 0, 0xA0 } gives 160. */
  static int toInt(final byte[] bytes) {
    int value = 0;
    for (byte b : bytes) {
      value = (value << 8) | (b & 0xFF);
    }
    return value;
  }

  /** The unsigned magnitude, without the sign byte that BigInteger adds. */
  static byte[] toByteArray(final BigInteger value) {
    final byte[] bytes = value.toByteArray();
    if (bytes[0] == 0 && bytes.length > 1) {
      return Arrays.copyOfRange(bytes, 1, bytes.length);
    }
    return bytes;
  }
}
