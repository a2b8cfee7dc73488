/*
 * Checks the DER BOOLEAN codec. Encoding writes 0xFF for true and 0x00 for false, decoding treats
 * any non-zero content octet as true, and content lengths of 0 or 2 are rejected.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BooleanTypeTest {

  /**
   * A full DER encoding: tag 1 (BOOLEAN), length 1, then the content octet.
   */
  private static final byte[] TRUE = {1, 1, (byte) 0xFF};
  private static final byte[] FALSE = {1, 1, 0};

  /**
   * Decodes der from offset 0 as a BOOLEAN and encodes the value again, so an input content octet
   * of 0x80 comes back as 0xFF.
   */
  private static byte[] reencode(final byte... der) {
    return AsnCodec.encodeDer(AsnCodec.decodeAs(BooleanType.INSTANCE, der, 0));
  }

  @Test
  void decodesZeroAsFalseAndAnyOtherOctetAsTrue() {
    assertArrayEquals(TRUE, AsnCodec.encodeDer(AsnCodec.encodeAs(BooleanType.INSTANCE, true)));
    assertArrayEquals(FALSE, AsnCodec.encodeDer(AsnCodec.encodeAs(BooleanType.INSTANCE, false)));
    assertArrayEquals(FALSE, reencode(FALSE));
    assertArrayEquals(TRUE, reencode((byte) 1, (byte) 1, (byte) 0x80));
    // Content of two octets and empty content both raise AsnException.
    assertThrows(AsnException.class, () -> reencode((byte) 1, (byte) 2, (byte) 0, (byte) 0));
    assertThrows(AsnException.class, () -> reencode((byte) 1, (byte) 0));
  }
}
