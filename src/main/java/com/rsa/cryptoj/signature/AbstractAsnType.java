package com.rsa.cryptoj.signature;

import java.nio.ByteBuffer;

/**
 * Base of the ASN.1 types. universalTag is the identifier octet of the untagged encoding (-1 for
 * ANY); tagClass -1 means untagged, else tagClass and tagNumber give an explicit tag around it.
 */
public abstract class AbstractAsnType implements AsnType {

  final int tagClass;
  final int tagNumber;
  final int universalTag;
  final String name;

  AbstractAsnType(final int tagClass, final int tagNumber, final int universalTag,
      final String name) {
    this.tagClass = tagClass;
    this.tagNumber = tagNumber;
    this.universalTag = universalTag;
    this.name = name;
  }

  @Override
  public AsnType tagged(final int tag) {
    return create(tag & 0xC0, tag & 0x1F, name);
  }

  abstract AsnType create(int tagClass, int tagNumber, String name);

  /** An AsnValue is taken as given; a byte[] is one whole DER element of this type. */
  AsnValue fromObject(final Object obj) {
    if (obj instanceof AsnValue) {
      return (AsnValue) obj;
    }
    if (obj instanceof byte[]) {
      return AsnCodec.decodeAs(this, (byte[]) obj, 0);
    }
    throw new AsnException("Cannot encode " + obj + " as " + this + ".");
  }

  /** The value whose content octets (inside the universal tag) are content. */
  AsnValue fromBytes(final byte[] content) {
    throw new AsnException("Cannot decode " + this + ".");
  }

  /** The first identifier octet of this type's encoding, -1 when any is allowed. */
  int identifier() {
    return tagClass < 0 ? universalTag : tagClass | 0x20 | tagNumber;
  }

  /** Reads one value of this type and moves in past it. */
  AsnValue decode(final ByteBuffer in) {
    if (tagClass < 0) {
      return decodeUntagged(in);
    }
    final ByteBuffer inner = ByteBuffer.wrap(AsnCodec.readContent(in, identifier()));
    final AsnValue value = decodeUntagged(inner);
    if (inner.hasRemaining()) {
      throw new AsnException("Extra data in " + this + ".");
    }
    return value;
  }

  AsnValue decodeUntagged(final ByteBuffer in) {
    return fromBytes(AsnCodec.readContent(in, universalTag));
  }

  /** The DER of a value of this type whose content octets are content. */
  byte[] encode(final byte[] content) {
    final byte[] der = AsnCodec.element(universalTag, content);
    return tagClass < 0 ? der : AsnCodec.element(identifier(), der);
  }

  @Override
  public String toString() {
    return (tagClass < 0 ? "" : "[" + tagNumber + "] ") + (name == null ? "" : name);
  }
}
