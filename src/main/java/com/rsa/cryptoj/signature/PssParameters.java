/*
 * Keeps RSASSA-PSS parameters as a java.security.spec.PSSParameterSpec. A spec is taken directly
 * or rebuilt from the provider's own PSS spec. DER is decoded and encoded through the JDK's
 * RSASSA-PSS AlgorithmParameters, and before encoding the digest names are rewritten in the JDK's
 * spelling. The format argument is ignored on both paths.
 */
package com.rsa.cryptoj.signature;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * The "PSS" algorithm parameters: RSASSA-PSS-params (RFC 8017). The DER is read and written by
 * the JDK's own RSASSA-PSS parameters.
 */
public final class PssParameters extends AlgorithmParametersSpi {

  /**
   * Null until one engineInit runs; engineToString prints "null" until then.
   */
  private PSSParameterSpec spec;

  /** From a java.security.spec.PSSParameterSpec, or from the JCE spec, salt length and trailer of
   * a com.rsa.jsafe.provider.PSSParameterSpec. */
  @Override
  protected void engineInit(final AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    if (paramSpec instanceof PSSParameterSpec) {
      spec = (PSSParameterSpec) paramSpec;
    } else if (paramSpec instanceof com.rsa.jsafe.provider.PSSParameterSpec) {
      final com.rsa.jsafe.provider.PSSParameterSpec p =
          (com.rsa.jsafe.provider.PSSParameterSpec) paramSpec;
      final PSSParameterSpec jce = p.getJCEParameters();
      // The digest and MGF come from the JCE spec, but the salt length and trailer field come from
      // the outer spec, overriding whatever the JCE spec holds.
      spec = new PSSParameterSpec(jce.getDigestAlgorithm(), jce.getMGFAlgorithm(),
          jce.getMGFParameters(), p.getSaltLength(), p.getTrailerField());
    } else {
      throw new InvalidParameterSpecException("PSSParameterSpec required.");
    }
  }

  @Override
  protected void engineInit(final byte[] params) throws IOException {
    try {
      final AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
      jdk.init(params);
      // A decoded spec carries the digest names the JDK writes.
      spec = jdk.getParameterSpec(PSSParameterSpec.class);
    } catch (GeneralSecurityException e) {
      throw new IOException("Invalid PSS parameters: " + e.getMessage(), e);
    }
  }

  @Override
  protected void engineInit(final byte[] params, final String format) throws IOException {
    engineInit(params);
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> paramSpec)
      throws InvalidParameterSpecException {
    // Accepts PSSParameterSpec itself or a supertype such as AlgorithmParameterSpec; any other
    // class is refused.
    if (!paramSpec.isAssignableFrom(PSSParameterSpec.class)) {
      throw new InvalidParameterSpecException("Only PSSParameterSpec is available.");
    }
    return paramSpec.cast(spec);
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    try {
      final AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
      // The MGF parameters must be an MGF1ParameterSpec; any other type raises ClassCastException,
      // which is reported as IOException.
      final String mgfDigest = ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm();
      jdk.init(new PSSParameterSpec(jdkName(spec.getDigestAlgorithm()), spec.getMGFAlgorithm(),
          new MGF1ParameterSpec(jdkName(mgfDigest)), spec.getSaltLength(),
          spec.getTrailerField()));
      return jdk.getEncoded();
    } catch (GeneralSecurityException | ClassCastException e) {
      throw new IOException("Cannot encode PSS parameters: " + e.getMessage(), e);
    }
  }

  @Override
  protected byte[] engineGetEncoded(final String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return String.valueOf(spec);
  }

  /** The JDK's digest names: SHA1 becomes SHA-1, SHA512-224 becomes SHA-512/224. */
  private static String jdkName(final String name) {
    // For example, "sha512-224" is upper-cased to "SHA512-224", the regex makes it "SHA-512-224",
    // and the replace gives "SHA-512/224". "SHA-256" stays as it is, since no digit follows "SHA".
    return name.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1").replace("512-", "512/");
  }
}
