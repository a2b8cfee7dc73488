package com.rsa.cryptoj.signature;

/**
 * The ASN.1 OBJECT IDENTIFIER type; values come from PkcsOid.toAsn().
 */
public final class OidType extends AbstractAsnType {

  public static final OidType INSTANCE = new OidType(-1, 6, "OBJECT IDENTIFIER");

  private OidType(final int tagClass, final int tagNumber, final String name) {
    super(tagClass, tagNumber, 6, name);
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    return new OidType(tagClass, tagNumber, name);
  }

  @Override
  AsnValue fromBytes(final byte[] content) {
    // The last octet of the last arc has its high bit clear.
    if (content.length == 0 || content[content.length - 1] < 0) {
      throw new AsnException("Malformed OBJECT IDENTIFIER.");
    }
    return new OidValue(this, content);
  }
}
