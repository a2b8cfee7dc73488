/*
 * Converts Java Boolean objects and one-octet contents into BooleanValue instances for the ASN.1
 * BOOLEAN type. The shared INSTANCE uses tag class -1 and tag number 1, and create builds retagged
 * copies with a given class, number and name.
 */
package com.rsa.cryptoj.signature;

/**
 * The ASN.1 BOOLEAN type.
 */
public final class BooleanType extends AbstractAsnType {

  public static final BooleanType INSTANCE = new BooleanType();

  static final int TAG_NUMBER = 1;

  private BooleanType(final int tagClass, final int tagNumber, final String name) {
    super(tagClass, tagNumber, 1, name);
  }

  private BooleanType() {
    this(-1, TAG_NUMBER, null);
  }

  @Override
  AsnValue fromObject(final Object obj) {
    // Anything that is not a Boolean, including null, falls through to the superclass conversion.
    if (obj != null && obj instanceof Boolean) {
      return new BooleanValue(this, ((Boolean) obj).booleanValue());
    }
    return super.fromObject(obj);

  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new BooleanType(tagClass, tagNumber, name);
  }

  @Override
  public String toString() {
    return super.toString() + "BOOLEAN";
  }

  @Override
  AsnValue fromBytes(final byte[] content) {
    if (content == null) {
      throw new IllegalArgumentException("content parameter is null.");
    }
    if (content.length != 1) {
      throw new AsnException("BooleanValue content must consist of exactly one octet.");
    }
    // Only 0x00 decodes as false; any other octet, such as 0x01 or 0xFF, decodes as true.
    return new BooleanValue(this, content[0] != 0x00);
  }
}
