package com.rsa.cryptoj.signature;

import java.nio.ByteBuffer;

/**
 * One whole element kept as its DER: the value of an ANY field (inside the field's explicit tag),
 * or a value tagged by AsnValue.withTag or withTagImplicit.
 */
public final class AnyValue extends AsnValue {

  private final byte[] encoded;

  AnyValue(final byte[] encoded) {
    this.encoded = encoded;
  }

  /** The element's DER, as stored. */
  public byte[] getBytes() {
    return encoded;
  }

  @Override
  public byte[] getEncoded() {
    return encoded;
  }

  public ByteBuffer getEncodedBuffer() {
    return ByteBuffer.wrap(encoded);
  }
}
