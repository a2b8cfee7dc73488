/*
 * Builds, once at class load, a name-keyed registry of ASN.1 schemas from OID, INTEGER, OCTET
 * STRING and ANY types, and serves them by name through get. Structures such as
 * AlgorithmIdentifier are nested inside later ones, so each type is built before any type that
 * holds it.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.SequenceType.field;
import static com.rsa.cryptoj.signature.SequenceType.implicit;
import static com.rsa.cryptoj.signature.SequenceType.optional;

import java.util.HashMap;
import java.util.Map;

/**
 * The named structures of PKCS #12 (RFC 7292), #5 (RFC 8018), #8 (RFC 5208) and #7 (RFC 2315)
 * that the key store reads and writes, with the field names it reads them by.
 */
final class PkcsSchemas {

  /**
   * Filled only in the static block; get only reads it.
   */
  private static final Map<String, AbstractAsnType> SCHEMAS = new HashMap<>();

  static {
    final AsnType oid = OidType.INSTANCE;
    final AsnType integer = IntegerType.INSTANCE;
    final AsnType octets = OctetStringType.INSTANCE;
    final AsnType any = AnyType.INSTANCE;
    // ANY under the tag that AsnCodec.tag(0) builds, shared by ContentInfo content, SafeBag
    // bagValue and CertBag certValue.
    final AsnType explicitAny = any.tagged(AsnCodec.tag(0));
    // SET OF ANY (0x31); when built from objects, its elements are sorted by their encodings.
    final AsnType anySet = new SequenceOfType(0x31, "SET OF ANY", any);

    final SequenceType algorithm = add(new SequenceType("AlgorithmIdentifier",
        field("algorithm", oid), optional("parameters", any)));
    final SequenceType contentInfo = add(new SequenceType("ContentInfo",
        field("contentType", oid), optional("content", explicitAny)));
    // Not registered, so get cannot find it; it appears only inside MacData.
    final SequenceType digestInfo = new SequenceType("DigestInfo",
        field("digestAlgorithm", algorithm), field("digest", octets));
    // iterations is DEFAULT 1, read as OPTIONAL: the key store takes an absent one as 1.
    final SequenceType macData = add(new SequenceType("MacData",
        field("mac", digestInfo), field("macSalt", octets), optional("iterations", integer)));
    add(new SequenceType("PFX",
        field("version", integer), field("authSafe", contentInfo), optional("macData", macData)));
    add(new SequenceOfType(0x30, "AuthenticatedSafe", contentInfo));
    // Data is a bare OCTET STRING, registered under this name and not under the type's own name.
    SCHEMAS.put("Data", OctetStringType.INSTANCE);
    add(new SequenceType("EncryptedData", field("version", integer),
        field("encryptedContentInfo", new SequenceType("EncryptedContentInfo",
            field("contentType", oid), field("contentEncryptionAlgorithm", algorithm),
            implicit("encryptedContent", AsnCodec.tag(0), octets)))));
    final SequenceType attribute = add(new SequenceType("PKCS12Attribute",
        field("type", oid), field("values", anySet)));
    // Not registered; SafeBag uses it for its OPTIONAL bagAttributes.
    final AsnType attributes = new SequenceOfType(0x31, "SET OF PKCS12Attribute", attribute);
    final SequenceType safeBag = add(new SequenceType("SafeBag", field("bagId", oid),
        field("bagValue", explicitAny), optional("bagAttributes", attributes)));
    add(new SequenceOfType(0x30, "SafeContents", safeBag));
    add(new SequenceType("CertBag", field("certId", oid), field("certValue", explicitAny)));
    // One type under two names: add registers it as EncryptedPrivateKeyInfo, and this put adds
    // PKCS8ShroudedKeyBag.
    SCHEMAS.put("PKCS8ShroudedKeyBag", add(new SequenceType("EncryptedPrivateKeyInfo",
        field("encryptionAlgorithm", algorithm), field("encryptedData", octets))));
    // attributes is OPTIONAL and implicitly tagged, so a key without attributes decodes with that
    // field absent.
    add(new SequenceType("PrivateKeyInfo", field("version", integer),
        field("privateKeyAlgorithm", algorithm), field("privateKey", octets),
        implicit("attributes", AsnCodec.tag(0), anySet)));
    add(new SequenceType("pkcs-12PbeParams", field("salt", octets), field("iterations", integer)));
    add(new SequenceType("PBES2-params",
        field("keyDerivationFunc", algorithm), field("encryptionScheme", algorithm)));
    // The salt's otherSource choice is not supported.
    add(new SequenceType("PBKDF2-Params", field("salt", octets), field("iterationCount", integer),
        optional("keyLength", integer), optional("prf", algorithm)));
  }

  private PkcsSchemas() {
  }

  /**
   * Keys the type by its own name, so a later type with the same name replaces the earlier one. It
   * returns the type so it can be nested.
   */
  private static <T extends AbstractAsnType> T add(final T type) {
    SCHEMAS.put(type.name, type);
    return type;
  }

  static AbstractAsnType get(final String name) {
    final AbstractAsnType type = SCHEMAS.get(name);
    if (type == null) {
      // An unknown name is an AsnException, never a null result.
      throw new AsnException("Unknown ASN.1 schema " + name + ".");
    }
    return type;
  }
}
