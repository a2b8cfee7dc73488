/*
 * Holds the salt and iteration count for PKCS#12 password-based encryption, either read from
 * decoded ASN.1 parameters or given directly, and encodes them as an AlgorithmIdentifier with the
 * PKCS12_PBE OID. There is no IV, so getIv returns null.
 */
package com.rsa.cryptoj.signature;

final class Pkcs12Parameters implements PbeParameters {

  private final byte[] salt;
  private final int iterationCount;

  Pkcs12Parameters(final AsnValue pbeParams) {
    this(pbeParams, "iterations");
  }

  /**
   * iterationName selects the count field: "iterations" for pkcs-12PbeParams, or "iterationCount"
   * when Pbes2Parameters reuses this for PBKDF2-Params.
   */
  Pkcs12Parameters(final AsnValue pbeParams, final String iterationName) {
    this.salt = ((OctetStringValue) pbeParams.get("salt")).getBytes();
    this.iterationCount = ((IntegerValue) pbeParams.get(iterationName)).intValue();
  }

  Pkcs12Parameters(final byte[] salt, final int iterationCount) {
    this.salt = salt;
    this.iterationCount = iterationCount;
  }

  @Override
  public byte[] getSalt() {
    return this.salt;
  }

  @Override
  public int getIterationCount() {
    return this.iterationCount;
  }

  @Override
  public byte[] getIv() {
    return null;
  }

  public static AsnValue encodeParams(final byte[] salt, final int iterationCount) {
    return AsnCodec.encode("AlgorithmIdentifier", new Object[] {
        PkcsOid.PKCS12_PBE.toAsn(),
        AsnCodec.encode("pkcs-12PbeParams", new Object[] {
            salt,
            iterationCount})});
  }

  @Override
  public String getPbeAlgorithm() {
    // Reports PBKDF2WithSHA1 whatever the parameters hold.
    return PBKDF2_ALGORITHM;
  }

}
