package com.rsa.cryptoj.signature;

import java.math.BigInteger;

/**
 * An ASN.1 INTEGER value.
 */
public final class IntegerValue extends AsnPrimitive {

  IntegerValue(final AbstractAsnType type, final byte[] content) {
    super(type, content);
  }

  /** The low 32 bits of the two's-complement value. */
  public int intValue() {
    return new BigInteger(getContent()).intValue();
  }
}
