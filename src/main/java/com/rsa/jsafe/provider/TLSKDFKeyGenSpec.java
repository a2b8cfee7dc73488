package com.rsa.jsafe.provider;

/**
 * The input of the TLS PRF: the output length in bits, the secret (null for none), the label and
 * the seed. The arrays are copied; the getters hand out those copies, which clearSensitiveData
 * zeroes.
 */
public final class TLSKDFKeyGenSpec {

  private final int bits;
  private final byte[] secret;
  private final byte[] label;
  private final byte[] seed;

  public TLSKDFKeyGenSpec(final int bits, final byte[] secret, final byte[] label,
      final byte[] seed) {
    this.bits = bits;
    this.secret = secret == null ? null : secret.clone();
    this.label = label.clone();
    this.seed = seed.clone();
  }

  public int getBits() {
    return bits;
  }

  public byte[] getSecret() {
    return secret;
  }

  public byte[] getLabel() {
    return label;
  }

  public byte[] getSeed() {
    return seed;
  }

  public void clearSensitiveData() {
    SensitiveData.clear(secret);
    SensitiveData.clear(label);
    SensitiveData.clear(seed);
  }
}
