/*
 * Holds one private key for a store: an alias, the encoded key bytes, an optional certificate
 * chain, and a PBE algorithm OID with PKCS#12 or PBES2 parameters. The two setters keep at most
 * one kind of parameters set. The creation date and key identifier are linked: an identifier of
 * the form "Time <millis>" yields the date, and setting a date builds such an identifier.
 * Parameters come either from decoding an AlgorithmId in configureFromKeyInfo or from
 * initEncryption with FipsModule defaults, and getKeyParams returns whichever kind is set.
 */
package com.rsa.cryptoj.signature;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.Date;

class PrivateKeyEntry implements StoreEntry {

  private static final String TIME_PREFIX = "Time ";

  private PkcsOid algorithm;
  private Date creationDate; // Parsed from the keyIdentifier or set directly.
  private String alias;
  private KeyIdentifier keyIdentifier;
  private Pkcs12Parameters pkcs12Params;
  private Pbes2Parameters pbes2Params;
  private byte[] encodedKey;
  private Certificate[] certificateChain;

  PrivateKeyEntry(final String alias, final byte[] encodedKey, final byte[] keyIdentifier) {
    this(alias, encodedKey, keyIdentifier, null);
  }

  /**
   * The chain array is cloned, so later changes to the caller's array do not reach the entry; a
   * null chain stays null.
   */
  private PrivateKeyEntry(final String alias, final byte[] encodedKey,
      final Certificate[] certificateChain) {
    super();
    this.alias = alias;
    this.encodedKey = encodedKey;
    if (certificateChain != null) {
      this.certificateChain = certificateChain.clone();
    }

  }

  PrivateKeyEntry(final String alias, final byte[] encodedKey, final byte[] keyIdentifier,
      final Certificate[] certificateChain) {
    this(alias, encodedKey, certificateChain);
    this.parseKeyIdentifier(keyIdentifier);
  }

  PrivateKeyEntry(final String alias, final byte[] encodedKey, final Date creationDate,
      final Certificate[] certificateChain)
      throws UnsupportedEncodingException {
    this(alias, encodedKey, certificateChain);
    // Throws UnsupportedEncodingException only if UTF8 is unavailable, since the identifier is
    // built from the date.
    this.setCreationDate(creationDate);
  }

  @Override
  public Date getCreationDate() {
    return (Date) this.creationDate.clone();
  }

  private void setCreationDate(final Date creationDate)
      throws UnsupportedEncodingException {
    this.creationDate = creationDate;
    // For example, a date whose getTime() is 1000 gives the UTF-8 bytes of "Time 1000", which
    // parseKeyIdentifier reads back as the same date.
    byte[] idb = (TIME_PREFIX + this.creationDate.getTime()).getBytes("UTF8");
    this.keyIdentifier = new KeyIdentifier(idb);
  }

  private void parseKeyIdentifier(final byte[] keyIdentifier) {
    if (keyIdentifier == null) {
      this.keyIdentifier = null;
      return;
    }
    try {
      String s = new String(keyIdentifier, "UTF8");
      // Identifiers without the prefix, or with a non-numeric tail such as "Time x", take the
      // current time; the identifier bytes are kept unchanged either way.
      if (s.startsWith(TIME_PREFIX)) {
        String numberPart = s.substring(TIME_PREFIX.length());
        this.creationDate = new java.util.Date(Long.parseLong(numberPart));
      } else {
        this.creationDate = new java.util.Date();
      }
    } catch (NumberFormatException | UnsupportedEncodingException e) {
      this.creationDate = new java.util.Date();
    }
    this.keyIdentifier = new KeyIdentifier(keyIdentifier);
  }

  @Override
  public String getAlias() {
    return this.alias;
  }

  Certificate getCertificate() {
    // The first chain element is taken as the entry's own certificate; a null or empty chain gives
    // null.
    if (this.certificateChain == null || this.certificateChain.length == 0) {
      return null;
    }
    return this.certificateChain[0];
  }

  Certificate[] getCertificateChain() {
    // Returns a copy of the array so callers cannot reorder or replace the stored chain.
    return this.certificateChain == null ? null : this.certificateChain.clone();
  }

  void configureFromKeyInfo(final AlgorithmId keyInfo)
      throws AsnException {
    // The OID is stored before the parameter check, so it stays set even when AsnException is
    // thrown.
    this.algorithm = keyInfo.getOid();
    byte[] params = keyInfo.getParameters();
    if (params == null) {
      throw new AsnException("Input key does not contain PBE parameters.");
    }
    // Only the PBES2 OID is decoded as PBES2-params; any other OID is decoded as pkcs-12PbeParams.
    if (this.algorithm.equals(PkcsOid.PBES2)) {
      this.loadPbes2Params(params);
    } else {
      this.loadPkcs12Params(params);
    }
  }

  /**
   * Clears the PBES2 parameters so getKeyParams cannot return stale ones.
   */
  public void setPkcs12Params(final Pkcs12Parameters pkcs12Params) {
    this.pkcs12Params = pkcs12Params;
    this.pbes2Params = null;
  }

  /**
   * Clears the PKCS#12 parameters so that only the PBES2 set remains.
   */
  public void setPbes2Params(final Pbes2Parameters pbes2Params) {
    this.pkcs12Params = null;
    this.pbes2Params = pbes2Params;
  }

  private void loadPkcs12Params(final byte[] pbeParams) {
    AsnValue params = AsnCodec.decode("pkcs-12PbeParams", pbeParams, 0);
    this.setPkcs12Params(new Pkcs12Parameters(params));
  }

  private void loadPbes2Params(final byte[] pbeParams) {
    this.setPbes2Params(new Pbes2Parameters(pbeParams));
  }

  /**
   * A null IV selects PKCS#12 parameters. A non-null IV selects PBES2 with FipsModule's key cipher.
   * Both use the default iteration count.
   */
  void initEncryption(final PkcsOid algorithm, final byte[] salt, final byte[] iv) {
    this.algorithm = algorithm;
    if (iv == null) {
      // The algorithm OID is stored as given and is not checked against the kind of parameters
      // chosen by the IV.
      this.setPkcs12Params(new Pkcs12Parameters(salt, FipsModule.getKeyPbeIterations()));
    } else {
      this.setPbes2Params(new Pbes2Parameters(salt, FipsModule.getKeyPbeIterations(), iv,
          FipsModule.getKeyProtectionAlgorithm()));
    }
  }

  /**
   * Appends to the end by copying into an array one element longer, so each add costs time linear
   * in the chain length; a null chain counts as empty.
   */
  void addCertificate(final Certificate certToAdd) {
    if (this.certificateChain == null) {
      this.certificateChain = new Certificate[0];
    }
    Certificate[] newChain = new Certificate[this.certificateChain.length + 1];
    System.arraycopy(this.certificateChain, 0, newChain, 0, this.certificateChain.length);
    newChain[this.certificateChain.length] = certToAdd;
    this.certificateChain = newChain;
  }

  @Override
  public KeyIdentifier getKeyIdentifier() {
    return this.keyIdentifier;
  }

  public void setEncodedKey(final byte[] encodedKey) {
    this.encodedKey = encodedKey;
  }

  byte[] getEncodedKey() {
    return this.encodedKey;
  }

  /**
   * PBES2 parameters take precedence; null comes back when neither kind was set.
   */
  PbeParameters getKeyParams() {
    if (this.pbes2Params != null) {
      return this.pbes2Params;
    }
    return this.pkcs12Params;
  }

  PkcsOid getAlgorithm() {
    return this.algorithm;
  }

  void setAlgorithm(final PkcsOid algorithm) {
    this.algorithm = algorithm;
  }
}
