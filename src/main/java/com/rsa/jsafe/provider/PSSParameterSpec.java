package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA-PSS parameters with either explicit salt bytes or a salt length, and a trailer field. The
 * digest and MGF are carried as the JCE spec set with {@link #setJCEParameters}.
 */
public class PSSParameterSpec implements AlgorithmParameterSpec {

  private final byte[] salt;
  private final int saltLength;
  private final int trailerField;
  private java.security.spec.PSSParameterSpec jceParameters;

  /** The salt length is the length of the salt. */
  public PSSParameterSpec(final byte[] salt, final int trailerField) {
    this.salt = salt.clone();
    this.saltLength = salt.length;
    this.trailerField = trailerField;
  }

  public PSSParameterSpec(final int saltLength, final int trailerField) {
    this.salt = null;
    this.saltLength = saltLength;
    this.trailerField = trailerField;
  }

  /** The salt bytes, or null when only a length is given. */
  public byte[] getSalt() {
    return salt == null ? null : salt.clone();
  }

  public int getSaltLength() {
    return saltLength;
  }

  public int getTrailerField() {
    return trailerField;
  }

  public void setJCEParameters(final java.security.spec.PSSParameterSpec jceParameters) {
    this.jceParameters = jceParameters;
  }

  /** The digest and MGF, or null when none were set. */
  public java.security.spec.PSSParameterSpec getJCEParameters() {
    return jceParameters;
  }
}
