package com.rsa.cryptoj.signature;

/**
 * A decoded or built ASN.1 value. Field and element access is for SEQUENCE, SEQUENCE OF and SET OF
 * values; the others refuse it.
 */
public abstract class AsnValue {

  /** The DER encoding of this value. */
  public abstract byte[] getEncoded();

  /** The named field, or null when an OPTIONAL field is absent. */
  public AsnValue get(final String field) {
    throw new AsnException("No field named " + field + ".");
  }

  public int size() {
    throw new AsnException("Not a SEQUENCE OF or SET OF.");
  }

  public AsnValue elementAt(final int i) {
    throw new AsnException("Not a SEQUENCE OF or SET OF.");
  }

  /** This value inside an explicit tag (see AsnCodec.tag). */
  public AsnValue withTag(final int tag) {
    return new AnyValue(AsnCodec.element(tag | 0x20, getEncoded()));
  }

  /** This value with its own tag replaced by tag. */
  public AsnValue withTagImplicit(final int tag) {
    final byte[] der = getEncoded().clone();
    der[0] = (byte) (tag | der[0] & 0x20);
    return new AnyValue(der);
  }
}
