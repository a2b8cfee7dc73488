package com.rsa.cryptoj.signature;

/**
 * A value of a primitive type, held as its content octets.
 */
public class AsnPrimitive extends AsnValue {

  private final AbstractAsnType type;
  private final byte[] content;

  AsnPrimitive(final AbstractAsnType type, final byte[] content) {
    this.type = type;
    this.content = content;
  }

  /** The content octets, as stored. */
  public byte[] getContent() {
    return content;
  }

  @Override
  public byte[] getEncoded() {
    return type.encode(content);
  }
}
