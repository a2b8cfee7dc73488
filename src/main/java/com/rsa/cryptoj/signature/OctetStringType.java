/*
 * Defines the ASN.1 OCTET STRING type, universal tag 4. Its values are OctetStringValue objects,
 * both when built from a byte[] and when decoded.
 */
package com.rsa.cryptoj.signature;

/**
 * The ASN.1 OCTET STRING type; values are built from byte[].
 */
public final class OctetStringType extends AbstractAsnType {

  public static final OctetStringType INSTANCE = new OctetStringType(-1, 4, "OCTET STRING");

  private OctetStringType(final int tagClass, final int tagNumber, final String name) {
    super(tagClass, tagNumber, 4, name);
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new OctetStringType(tagClass, tagNumber, name);
  }

  @Override
  AsnValue fromObject(final Object obj) {
    if (obj instanceof byte[]) {
      return new OctetStringValue(this, (byte[]) obj);
    }
    // Anything other than a byte[] gets the base class's handling.
    return super.fromObject(obj);
  }

  @Override
  AsnValue fromBytes(final byte[] content) {
    // The decoded content becomes the octets directly.
    return new OctetStringValue(this, content);
  }
}
