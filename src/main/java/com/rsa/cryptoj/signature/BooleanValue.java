package com.rsa.cryptoj.signature;

/**
 * An ASN.1 BOOLEAN value; DER writes true as 0xFF.
 */
public final class BooleanValue extends AsnPrimitive {

  BooleanValue(final BooleanType type, final boolean value) {
    super(type, new byte[] {value ? (byte) 0xFF : 0x00});
  }
}
