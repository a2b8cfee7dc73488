/*
 * Decodes and builds ASN.1 INTEGER values, keeping the two's-complement content octets.
 */
package com.rsa.cryptoj.signature;

import java.math.BigInteger;

/**
 * The ASN.1 INTEGER type; values are built from Integer.
 */
public final class IntegerType extends AbstractAsnType {

  public static final IntegerType INSTANCE = new IntegerType(-1, 2, "INTEGER");

  private IntegerType(final int tagClass, final int tagNumber, final String name) {
    super(tagClass, tagNumber, 2, name);
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new IntegerType(tagClass, tagNumber, name);
  }

  @Override
  AsnValue fromObject(final Object obj) {
    if (obj instanceof Integer) {
      // toByteArray gives minimal two's complement: 128 becomes 00 80, and -1 becomes FF.
      return new IntegerValue(this, BigInteger.valueOf((Integer) obj).toByteArray());
    }
    // AsnValue and byte[] follow the base rules.
    return super.fromObject(obj);
  }

  @Override
  AsnValue fromBytes(final byte[] content) {
    // An INTEGER needs at least one content octet; intValue could not build a BigInteger from an
    // empty array.
    if (content.length == 0) {
      throw new AsnException("INTEGER content is empty.");
    }
    return new IntegerValue(this, content);
  }
}
