/*
 * Pairs an ASN.1 character string with its content octets, which the type's charset encodes.
 */
package com.rsa.cryptoj.signature;

/**
 * An ASN.1 character string value.
 */
public final class StringValue extends AsnPrimitive {

  private final String value;

  public StringValue(final StringType type, final String value) {
    // With BMP_STRING, "A" is stored as the content 0x00 0x41.
    super(type, value.getBytes(type.charset));
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
