/*
 * Checks that AsnCodec reports each malformed input as AsnException, both when reading one element
 * and when decoding a PFX. Also checks DER output for long-form lengths and for explicit and
 * implicit context tags.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class AsnCodecTest {

  /** The key store probes arbitrary bytes and answers false on AsnException. */
  @Test
  void malformedDerIsAnAsnException() {
    // The cases are empty input, a tag with no length, a length of 5 with only 3 content bytes, an
    // indefinite length, a length of 0xFF000000 far beyond the bytes present, and a
    // high-tag-number form.
    final byte[][] malformed = {{}, {0x30}, {0x30, 5, 2, 1, 0}, {0x30, (byte) 0x80, 0, 0},
        {0x30, (byte) 0x84, (byte) 0xFF, 0, 0, 0}, {0x3F, 1, 0}};
    for (final byte[] der : malformed) {
      assertThrows(AsnException.class, () -> AsnCodec.readElement(new ByteArrayInputStream(der)));
      assertThrows(AsnException.class, () -> AsnCodec.decode("PFX", der, 0));
    }
  }

  @Test
  void longFormLengthsAndTags() throws Exception {
    final byte[] octets = new byte[300];
    final byte[] der = AsnCodec.encodeDer(new OctetStringValue(octets));
    // 300 is 0x012C, over 127, so the length takes the long form: 0x82, then the two bytes 1 and
    // 44 (256 + 44).
    assertArrayEquals(new byte[] {4, (byte) 0x82, 1, 44}, java.util.Arrays.copyOf(der, 4));
    // readElement returns the whole element, header included.
    assertArrayEquals(der, AsnCodec.readElement(new ByteArrayInputStream(der)));
    final AsnValue one = new OctetStringValue(new byte[] {1});
    // The explicit tag wraps the whole element 04 01 01 in a constructed [0] of length 3.
    assertArrayEquals(new byte[] {(byte) 0xA0, 3, 4, 1, 1},
        AsnCodec.encodeDer(one.withTag(AsnCodec.tag(0))));
    // The implicit tag replaces 0x04 with primitive [0] (0x80) and leaves the content as it is.
    assertArrayEquals(new byte[] {(byte) 0x80, 1, 1},
        AsnCodec.encodeDer(one.withTagImplicit(AsnCodec.tag(0))));
  }
}
