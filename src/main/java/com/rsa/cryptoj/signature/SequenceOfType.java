package com.rsa.cryptoj.signature;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ASN.1 SEQUENCE OF (universal tag 0x30) or SET OF (0x31) one element type; values are built from
 * a List or an Object[] of elements. SET OF elements are sorted by their encodings, as DER asks.
 */
public final class SequenceOfType extends AbstractAsnType {

  private final AbstractAsnType elementType;

  SequenceOfType(final int universalTag, final String name, final AsnType elementType) {
    this(-1, universalTag & 0x1F, universalTag, name, elementType);
  }

  private SequenceOfType(final int tagClass, final int tagNumber, final int universalTag,
      final String name, final AsnType elementType) {
    super(tagClass, tagNumber, universalTag, name);
    this.elementType = (AbstractAsnType) elementType;
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new SequenceOfType(tagClass, tagNumber, universalTag, name, elementType);
  }

  @Override
  AsnValue fromObject(final Object obj) {
    final Object elements = obj instanceof List ? ((List<?>) obj).toArray() : obj;
    if (!(elements instanceof Object[])) {
      return super.fromObject(obj);
    }
    final Object[] objs = (Object[]) elements;
    final AsnValue[] values = new AsnValue[objs.length];
    for (int i = 0; i < objs.length; i++) {
      values[i] = elementType.fromObject(objs[i]);
    }
    if (universalTag == 0x31) {
      Arrays.sort(values, SequenceOfType::compareEncodings);
    }
    return new SequenceValue(this, null, values);
  }

  @Override
  AsnValue fromBytes(final byte[] content) {
    final ByteBuffer in = ByteBuffer.wrap(content);
    final List<AsnValue> values = new ArrayList<>();
    while (in.hasRemaining()) {
      values.add(elementType.decode(in));
    }
    return new SequenceValue(this, null, values.toArray(new AsnValue[0]));
  }

  /** Unsigned octet by octet; a prefix comes first. */
  private static int compareEncodings(final AsnValue a, final AsnValue b) {
    final byte[] x = a.getEncoded();
    final byte[] y = b.getEncoded();
    for (int i = 0; i < x.length && i < y.length; i++) {
      if (x[i] != y[i]) {
        return (x[i] & 0xFF) - (y[i] & 0xFF);
      }
    }
    return x.length - y.length;
  }
}
