package com.rsa.cryptoj.signature;

import java.nio.ByteBuffer;

/**
 * ASN.1 ANY: one element of any type, kept as its DER in an AnyValue.
 */
public final class AnyType extends AbstractAsnType {

  public static final AnyType INSTANCE = new AnyType(-1, 0, "ANY");

  private AnyType(final int tagClass, final int tagNumber, final String name) {
    super(tagClass, tagNumber, -1, name);
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new AnyType(tagClass, tagNumber, name);
  }

  @Override
  AsnValue decodeUntagged(final ByteBuffer in) {
    return new AnyValue(AsnCodec.readElement(in));
  }
}
