package com.rsa.cryptoj.signature;

/**
 * An ASN.1 OCTET STRING value.
 */
public final class OctetStringValue extends AsnPrimitive {

  public OctetStringValue(final byte[] bytes) {
    this(OctetStringType.INSTANCE, bytes);
  }

  OctetStringValue(final AbstractAsnType type, final byte[] bytes) {
    super(type, bytes);
  }

  /** The octets, as stored. */
  public byte[] getBytes() {
    return getContent();
  }
}
