/*
 * Describes an ASN.1 SEQUENCE as ordered, named fields and converts both ways. fromObject pairs
 * Object[] slots with the fields by position. fromBytes walks the content once and takes each
 * field in order when the next element's first identifier octet matches. Both refuse a missing
 * non-OPTIONAL field, and decoding also refuses trailing bytes. The names array goes with each
 * SequenceValue, and create shares the same fields under a new tag.
 */
package com.rsa.cryptoj.signature;

import java.nio.ByteBuffer;

/**
 * An ASN.1 SEQUENCE of named fields; values are built from an Object[] of the fields in order,
 * null for an absent OPTIONAL field.
 */
public final class SequenceType extends AbstractAsnType {

  private final Field[] fields;
  /**
   * names[i] is fields[i].name.
   */
  private final String[] names;

  SequenceType(final String name, final Field... fields) {
    // Tag number 0x10 is SEQUENCE; 0x30 adds the constructed bit.
    this(-1, 0x10, name, fields);
  }

  private SequenceType(final int tagClass, final int tagNumber, final String name,
      final Field[] fields) {
    super(tagClass, tagNumber, 0x30, name);
    this.fields = fields;
    this.names = new String[fields.length];
    for (int i = 0; i < fields.length; i++) {
      names[i] = fields[i].name;
    }
  }

  static Field field(final String name, final AsnType type) {
    return new Field(name, type, -1, false);
  }

  static Field optional(final String name, final AsnType type) {
    return new Field(name, type, -1, true);
  }

  /** An OPTIONAL field implicitly tagged with tag. */
  static Field implicit(final String name, final int tag, final AsnType type) {
    return new Field(name, type, tag, true);
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new SequenceType(tagClass, tagNumber, name, fields);
  }

  @Override
  AsnValue fromObject(final Object obj) {
    if (!(obj instanceof Object[])) {
      return super.fromObject(obj);
    }
    final Object[] objs = (Object[]) obj;
    // An absent OPTIONAL field still needs its null slot: an AlgorithmIdentifier without
    // parameters is {oid, null}.
    if (objs.length != fields.length) {
      throw new AsnException(this + " has " + fields.length + " fields, not " + objs.length + ".");
    }
    final AsnValue[] values = new AsnValue[fields.length];
    for (int i = 0; i < fields.length; i++) {
      if (objs[i] != null) {
        values[i] = fields[i].encode(objs[i]);
      } else if (!fields[i].optional) {
        throw new AsnException("Missing " + fields[i].name + " in " + this + ".");
      }
    }
    return new SequenceValue(this, names, values);
  }

  /** An OPTIONAL field is present when the next element carries its tag. */
  @Override
  AsnValue fromBytes(final byte[] content) {
    final ByteBuffer in = ByteBuffer.wrap(content);
    final AsnValue[] values = new AsnValue[fields.length];
    for (int i = 0; i < fields.length; i++) {
      final int id = fields[i].identifier();
      // The absolute get peeks without moving the position, and a field whose identifier is
      // negative takes the next element whatever its tag. For example, AlgorithmIdentifier content
      // holding only an OID fills algorithm; the buffer is then empty, so parameters stays null.
      if (in.hasRemaining() && (id < 0 || id == (in.get(in.position()) & 0xFF))) {
        values[i] = fields[i].decode(in);
      } else if (!fields[i].optional) {
        throw new AsnException("Missing " + fields[i].name + " in " + this + ".");
      }
    }
    if (in.hasRemaining()) {
      throw new AsnException("Extra data in " + this + ".");
    }
    return new SequenceValue(this, names, values, content);
  }

  /** One field: its name, type, implicit tag (-1 for none) and whether it is OPTIONAL. */
  static final class Field {

    private final String name;
    private final AbstractAsnType type;
    private final int implicitTag;
    private final boolean optional;

    private Field(final String name, final AsnType type, final int implicitTag,
        final boolean optional) {
      this.name = name;
      this.type = (AbstractAsnType) type;
      this.implicitTag = implicitTag;
      this.optional = optional;
    }

    private int identifier() {
      // The implicit tag takes the 0x20 constructed bit from the field type's universal tag: set
      // for a SET OF (0x31), clear for an OCTET STRING (0x04).
      return implicitTag < 0 ? type.identifier() : implicitTag | type.universalTag & 0x20;
    }

    private AsnValue decode(final ByteBuffer in) {
      if (implicitTag < 0) {
        return type.decode(in);
      }
      // Content is read under the implicit identifier and handed straight to fromBytes, so the
      // type's own tag is never read.
      return type.fromBytes(AsnCodec.readContent(in, identifier()));
    }

    /** A given AsnValue is emitted as it is, already tagged when the field is. */
    private AsnValue encode(final Object obj) {
      final AsnValue value = type.fromObject(obj);
      // Anything else is built untagged, then retagged when the field has an implicit tag.
      if (implicitTag < 0 || obj instanceof AsnValue) {
        return value;
      }
      return value.withTagImplicit(implicitTag);
    }
  }
}
