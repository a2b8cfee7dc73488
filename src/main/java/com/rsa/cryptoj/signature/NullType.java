/*
 * Defines the ASN.1 NULL type, universal tag 5. A Java null gives a value with empty content,
 * create keeps tag 5 under a new tag, and other objects go to the base class.
 */
package com.rsa.cryptoj.signature;

/**
 * The ASN.1 NULL type; its value is built from null.
 */
public final class NullType extends AbstractAsnType {

  public static final NullType INSTANCE = new NullType(-1, 5, "NULL");

  private NullType(final int tagClass, final int tagNumber, final String name) {
    super(tagClass, tagNumber, 5, name);
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new NullType(tagClass, tagNumber, name);
  }

  @Override
  AsnValue fromObject(final Object obj) {
    if (obj == null) {
      return new AsnPrimitive(this, new byte[0]);
    }
    return super.fromObject(obj);
  }
}
