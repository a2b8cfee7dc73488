package com.rsa.cryptoj.signature;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An object identifier with its name. The table holds the OIDs the key store writes and the ones
 * it looks up by name or decodes (PBE schemes, digests, PRFs, ciphers, key algorithms).
 */
final class PkcsOid {

  private static final Map<String, PkcsOid> BY_OID = new HashMap<>();
  private static final Map<String, PkcsOid> BY_NAME = new HashMap<>();

  static final PkcsOid PBES2 = add("1.2.840.113549.1.5.13", "PBES2");
  static final PkcsOid PBKDF2 = add("1.2.840.113549.1.5.12", "PBKDF2");
  /** pbeWithSHAAnd3-KeyTripleDES-CBC. */
  static final PkcsOid PKCS12_PBE = add("1.2.840.113549.1.12.1.3", "PKCS12PBEWithSHA1AndDESede");
  static final PkcsOid DATA = add("1.2.840.113549.1.7.1", "data");
  static final PkcsOid ENCRYPTED_DATA = add("1.2.840.113549.1.7.6", "encryptedData");
  static final PkcsOid KEY_BAG = add("1.2.840.113549.1.12.10.1.1", "keyBag");
  static final PkcsOid PKCS8_SHROUDED_KEY_BAG =
      add("1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag");
  static final PkcsOid CERT_BAG = add("1.2.840.113549.1.12.10.1.3", "certBag");
  static final PkcsOid SAFE_CONTENTS_BAG = add("1.2.840.113549.1.12.10.1.6", "safeContentsBag");
  static final PkcsOid FRIENDLY_NAME = add("1.2.840.113549.1.9.20", "friendlyName");
  static final PkcsOid LOCAL_KEY_ID = add("1.2.840.113549.1.9.21", "localKeyId");
  static final PkcsOid X509_CERTIFICATE = add("1.2.840.113549.1.9.22.1", "x509Certificate");
  static final PkcsOid AES128_CBC = add("2.16.840.1.101.3.4.1.2", "AES_128/CBC/PKCS5PADDING");
  static final PkcsOid AES192_CBC = add("2.16.840.1.101.3.4.1.22", "AES_192/CBC/PKCS5PADDING");
  static final PkcsOid AES256_CBC = add("2.16.840.1.101.3.4.1.42", "AES_256/CBC/PKCS5PADDING");
  static final PkcsOid DES_EDE3_CBC = add("1.2.840.113549.3.7", PbeParameters.DES_EDE_CIPHER);
  static final PkcsOid HMAC_SHA1 = add("1.2.840.113549.2.7", "HmacSHA1");
  static final PkcsOid HMAC_SHA224 = add("1.2.840.113549.2.8", "HmacSHA224");
  static final PkcsOid HMAC_SHA256 = add("1.2.840.113549.2.9", "HmacSHA256");
  static final PkcsOid HMAC_SHA384 = add("1.2.840.113549.2.10", "HmacSHA384");
  static final PkcsOid HMAC_SHA512 = add("1.2.840.113549.2.11", "HmacSHA512");

  static {
    // The other PKCS #12 PBE schemes; their names are the key store's cipher names.
    add("1.2.840.113549.1.12.1.1", "PKCS12PBEWithSHA1AndRC4_128");
    add("1.2.840.113549.1.12.1.2", "PKCS12PBEWithSHA1AndRC4_40");
    add("1.2.840.113549.1.12.1.4", "PKCS12PBEWithSHA1AndDESede2Key");
    add("1.2.840.113549.1.12.1.5", "PKCS12PBEWithSHA1AndRC2_128");
    add("1.2.840.113549.1.12.1.6", "PKCS12PBEWithSHA1AndRC2_40");
    // MAC digests, named as the key store builds them from its MAC setting.
    add("1.3.14.3.2.26", "SHA1");
    add("2.16.840.1.101.3.4.2.4", "SHA224");
    add("2.16.840.1.101.3.4.2.1", "SHA256");
    add("2.16.840.1.101.3.4.2.2", "SHA384");
    add("2.16.840.1.101.3.4.2.3", "SHA512");
    add("2.16.840.1.101.3.4.2.5", "SHA512-224");
    add("2.16.840.1.101.3.4.2.6", "SHA512-256");
    add("1.2.840.113549.1.1.1", "RSA");
    add("1.2.840.10045.2.1", "EC");
    add("1.2.840.10040.4.1", "DSA");
  }

  private final String oid;
  private final String name;

  private PkcsOid(final String oid, final String name) {
    this.oid = oid;
    this.name = name;
  }

  private static PkcsOid add(final String oid, final String name) {
    final PkcsOid entry = new PkcsOid(oid, name);
    BY_OID.put(oid, entry);
    BY_NAME.put(name, entry);
    return entry;
  }

  /** The table's entry with that name, or null. */
  static PkcsOid forName(final String name) {
    return BY_NAME.get(name);
  }

  /** The table's entry for the OID, or a nameless one for an unknown OID. */
  static PkcsOid forOid(final OidValue value) {
    final String dotted = toDotted(value.getContent());
    final PkcsOid known = BY_OID.get(dotted);
    return known != null ? known : new PkcsOid(dotted, null);
  }

  /** The name, or null when the OID is not in the table. */
  String getName() {
    return name;
  }

  OidValue toAsn() {
    final String[] arcs = oid.split("\\.");
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeArc(out, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
    for (int i = 2; i < arcs.length; i++) {
      writeArc(out, Long.parseLong(arcs[i]));
    }
    return new OidValue(OidType.INSTANCE, out.toByteArray());
  }

  /** Base 128, high bit set on all but the last octet. */
  private static void writeArc(final ByteArrayOutputStream out, final long arc) {
    for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
      out.write((int) (arc >>> shift) & 0x7F | 0x80);
    }
    out.write((int) arc & 0x7F);
  }

  private static String toDotted(final byte[] content) {
    final StringBuilder dotted = new StringBuilder();
    long arc = 0;
    for (final byte b : content) {
      arc = arc << 7 | b & 0x7F;
      if (b >= 0) {
        if (dotted.length() == 0) {
          final long first = Math.min(arc / 40, 2);
          dotted.append(first).append('.').append(arc - 40 * first);
        } else {
          dotted.append('.').append(arc);
        }
        arc = 0;
      }
    }
    return dotted.toString();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof PkcsOid && oid.equals(((PkcsOid) o).oid);
  }

  @Override
  public int hashCode() {
    return oid.hashCode();
  }

  /** The name, or the dotted OID when it is not in the table. */
  @Override
  public String toString() {
    return name != null ? name : oid;
  }
}
