/*
 * Holds PBES2 settings, either decoded from DER PBES2-params or built from a salt, iteration
 * count, IV and cipher name, and can encode such settings back into an AlgorithmIdentifier. Salt
 * and iteration count live in an inner Pkcs12Parameters. When decoding, the name returned by
 * getPbeAlgorithm comes from the PRF AlgorithmIdentifier; when building, it comes from text
 * matching on the cipher name. The defaults are a key length of -1, PBKDF2WithSHA1 and
 * DES_EDE/CBC/PKCS5PADDING.
 */
package com.rsa.cryptoj.signature;

import java.util.Locale;

final class Pbes2Parameters implements PbeParameters {

  private static final String HMAC_SHA224 = "HMACSHA224";
  private static final String HMAC_SHA256 = "HMACSHA256";
  private static final String HMAC_SHA384 = "HMACSHA384";
  private static final String HMAC_SHA512 = "HMACSHA512";

  private Pkcs12Parameters kdfParams;
  private final byte[] iv;
  /**
   * -1 means no key length was given; only the decoding constructor can replace it.
   */
  private int keyLength = -1;
  private String prfName = PBKDF2_ALGORITHM;
  private String cipherName = DES_EDE_CIPHER;
  /** The PBES2-params these were decoded from; null when they were built from a cipher name. */
  private byte[] encoded;

  /**
   * Decoding follows the ASN.1 nesting: PBES2-params yields keyDerivationFunc and
   * encryptionScheme, and the KDF's parameters are decoded again as PBKDF2-Params, whose count
   * field is named iterationCount rather than iterations.
   */
  Pbes2Parameters(final byte[] encoded) {
    AsnValue pbes2Params = AsnCodec.decode("PBES2-params", encoded, 0);
    AlgorithmId kdfInfo = new AlgorithmId(pbes2Params.get("keyDerivationFunc"));
    AsnValue pbkdf2Params = AsnCodec.decode("PBKDF2-Params", kdfInfo.getParameters(), 0);
    this.kdfParams = new Pkcs12Parameters(pbkdf2Params, "iterationCount");

    // keyLength is optional in PBKDF2-Params; when it is absent the field stays -1.
    IntegerValue kl = (IntegerValue) pbkdf2Params.get("keyLength");
    if (kl != null) {
      this.keyLength = kl.intValue();
    }

    AsnValue prfAvl = pbkdf2Params.get("prf");
    // Without a prf field the name stays PBKDF2WithSHA1.
    if (prfAvl != null) {
      this.prfName = instancePbkdfName(new AlgorithmId(prfAvl).getName());
    }
    AlgorithmId encSchemeInfo = new AlgorithmId(pbes2Params.get("encryptionScheme"));
    // The encryption scheme's parameters are read as a bare OCTET STRING, and its bytes become the
    // IV.
    OctetStringValue ivOs = (OctetStringValue) AsnCodec.decodeAs(OctetStringType.INSTANCE,
        encSchemeInfo.getParameters(), 0);
    this.iv = ivOs.getBytes();
    // Here cipherName becomes the AlgorithmId's name, not a transformation string such as the
    // default.
    this.cipherName = encSchemeInfo.getName();
    this.encoded = encoded;
  }

  /**
   * Leaves encoded null and keyLength -1. The PBKDF2 name is derived from the cipher name: for
   * example, "PBEWithHmacSHA256AndAES_256" uppercased contains HMACSHA256, which gives
   * PBKDF2WithSHA256.
   */
  Pbes2Parameters(final byte[] salt, final int iterationCount, final byte[] iv,
      final String cipherName) {
    this.kdfParams = new Pkcs12Parameters(salt, iterationCount);
    this.iv = iv;
    this.cipherName = cipherName;
    this.prfName = pbkdfAlgorithmFor(this.cipherName);
  }

  @Override
  public byte[] getSalt() {
    return this.kdfParams.getSalt();
  }

  @Override
  public int getIterationCount() {
    return this.kdfParams.getIterationCount();
  }

  @Override
  public byte[] getIv() {
    return this.iv;
  }

  public int getKeyLength() {
    return this.keyLength;
  }

  @Override
  public String getPbeAlgorithm() {
    return this.prfName;
  }

  public String getCipherName() {
    return cipherName;
  }

  byte[] getEncoded() {
    return encoded;
  }

  /**
   * Both OIDs come from the cipher name. The PRF OID is paired with ASN.1 NULL, and the cipher OID
   * carries the IV as an OCTET STRING. keyLength is passed as null. For example,
   * "PBEWithHmacSHA512AndAES_256" selects HMAC_SHA512 and AES256_CBC.
   */
  public static AsnValue encodeParams(final byte[] salt, final int iterationCount,
      final byte[] iv, final String cipherName) {

    return AsnCodec.encode("AlgorithmIdentifier", new Object[] {
        PkcsOid.PBES2.toAsn(), // algorithm
        AsnCodec.encode("PBES2-params", new Object[] { // parameters
            AsnCodec.encode("AlgorithmIdentifier", new Object[] { // keyDerivationFunc
                PkcsOid.PBKDF2.toAsn(),
                AsnCodec.encode("PBKDF2-Params", new Object[] { // parameters
                    new OctetStringValue(salt), // salt
                    iterationCount, null, // keyLength
                    AsnCodec.encode("AlgorithmIdentifier", new Object[] { // prf
                        prfOidFor(cipherName).toAsn(),
                        AsnCodec.encodeAs(NullType.INSTANCE, null)
                    })
                })
            }),
            AsnCodec.encode("AlgorithmIdentifier", new Object[] { // encryptionScheme
                cipherOidFor(cipherName).toAsn(),
                AsnCodec.encodeAs(OctetStringType.INSTANCE, iv)
            })
        })
    });
  }

  /**
   * An AES size is picked by an AESnnn prefix or an AES_nnn suffix, and 3DES is picked when the
   * name contains DES_EDE. For example, "DES_EDE/CBC/PKCS5PADDING" gives DES_EDE3_CBC. Any other
   * name gives AES128_CBC.
   */
  private static PkcsOid cipherOidFor(final String cipherName) {
    if (cipherName.startsWith("AES128") || cipherName.endsWith("AES_128")) {
      return PkcsOid.AES128_CBC;
    }
    if (cipherName.startsWith("AES192") || cipherName.endsWith("AES_192")) {
      return PkcsOid.AES192_CBC;
    }
    if (cipherName.startsWith("AES256") || cipherName.endsWith("AES_256")) {
      return PkcsOid.AES256_CBC;
    }
    if (cipherName.contains("DES_EDE")) {
      return PkcsOid.DES_EDE3_CBC;
    }
    return PkcsOid.AES128_CBC;
  }

  /**
   * Needs an exact, case-insensitive match on the whole PRF name, unlike the substring matching in
   * pbkdfAlgorithmFor; unknown names, HMAC-SHA1 among them, map to PBKDF2WithSHA1.
   */
  private String instancePbkdfName(final String algorithmName) {
    if (algorithmName.equalsIgnoreCase(HMAC_SHA256)) {
      return "PBKDF2WithSHA256";
    }
    if (algorithmName.equalsIgnoreCase(HMAC_SHA224)) {
      return "PBKDF2WithSHA224";
    }
    if (algorithmName.equalsIgnoreCase(HMAC_SHA384)) {
      return "PBKDF2WithSHA384";
    }
    if (algorithmName.equalsIgnoreCase(HMAC_SHA512)) {
      return "PBKDF2WithSHA512";
    }
    return PBKDF2_ALGORITHM;
  }

  /**
   * Uppercasing with Locale.ENGLISH keeps the substring test independent of the default locale;
   * names with no known SHA-2 HMAC fall back to HMAC_SHA1.
   */
  private static PkcsOid prfOidFor(final String algorithmName) {
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA512)) {
      return PkcsOid.HMAC_SHA512;
    }
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA384)) {
      return PkcsOid.HMAC_SHA384;
    }
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA256)) {
      return PkcsOid.HMAC_SHA256;
    }
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA224)) {
      return PkcsOid.HMAC_SHA224;
    }
    // Default Algorithm is HMAC_SHA1
    return PkcsOid.HMAC_SHA1;
  }

  /**
   * Uses the same matching as prfOidFor but returns a PBKDF2 name; the two must stay in step so
   * that the encoded PRF and the reported algorithm agree.
   */
  protected static String pbkdfAlgorithmFor(final String algorithmName) {
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA512)) {
      return "PBKDF2WithSHA512";
    }
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA384)) {
      return "PBKDF2WithSHA384";
    }
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA256)) {
      return "PBKDF2WithSHA256";
    }
    if (algorithmName.toUpperCase(Locale.ENGLISH).contains(HMAC_SHA224)) {
      return "PBKDF2WithSHA224";
    }
    // Default Algorithm is PBKDF2WithSHA1
    return PBKDF2_ALGORITHM;
  }

}
