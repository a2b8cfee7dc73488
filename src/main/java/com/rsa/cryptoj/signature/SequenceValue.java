package com.rsa.cryptoj.signature;

import java.io.ByteArrayOutputStream;

/**
 * A SEQUENCE value with named fields (null where an OPTIONAL field is absent), or a SEQUENCE OF
 * or SET OF value whose elements have no names.
 */
public final class SequenceValue extends AsnValue {

  private final AbstractAsnType type;
  private final String[] names;
  private final AsnValue[] values;
  private final byte[] decodedContent;

  SequenceValue(final AbstractAsnType type, final String[] names, final AsnValue[] values) {
    this(type, names, values, null);
  }

  /** A decoded value, given its content octets: it encodes to the DER that it was decoded from. */
  SequenceValue(final AbstractAsnType type, final String[] names, final AsnValue[] values,
      final byte[] decodedContent) {
    this.type = type;
    this.names = names;
    this.values = values;
    this.decodedContent = decodedContent;
  }

  @Override
  public AsnValue get(final String field) {
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(field)) {
        return values[i];
      }
    }
    return super.get(field);
  }

  @Override
  public int size() {
    return values.length;
  }

  @Override
  public AsnValue elementAt(final int i) {
    return values[i];
  }

  @Override
  public byte[] getEncoded() {
    if (decodedContent != null) {
      return type.encode(decodedContent);
    }
    final ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (final AsnValue value : values) {
      if (value != null) {
        final byte[] der = value.getEncoded();
        content.write(der, 0, der.length);
      }
    }
    return type.encode(content.toByteArray());
  }
}
