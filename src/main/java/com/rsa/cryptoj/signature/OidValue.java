package com.rsa.cryptoj.signature;

import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER value; two are equal when they name the same OID.
 */
public final class OidValue extends AsnPrimitive {

  OidValue(final AbstractAsnType type, final byte[] content) {
    super(type, content);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof OidValue && Arrays.equals(getContent(), ((OidValue) o).getContent());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(getContent());
  }
}
