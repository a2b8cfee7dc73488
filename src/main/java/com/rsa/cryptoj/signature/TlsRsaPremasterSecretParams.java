package com.rsa.cryptoj.signature;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A parameter spec carrying a protocol version and an optional 48-byte encoded secret.
 */

public class TlsRsaPremasterSecretParams implements AlgorithmParameterSpec {
  /**
   * The encoded secret is optional, but when given it must be exactly 48 bytes.
   */
  private static final String ERROR_MESSAGE = "Encoded secret is not exactly 48 bytes.";

  private final int majorVersion;
  private final int minorVersion;
  private final byte[] encodedSecret;

  /**
   * Construct a TlsRsaPremasterSecretParams object without an encoded secret.
   *
   * @param majorVersion The major version of the protocol version
   * @param minorVersion The minor version of the protocol version
   */
  public TlsRsaPremasterSecretParams(final int majorVersion, final int minorVersion) {
    this.majorVersion = TlsMasterSecretParams.checkVersion(majorVersion);
    this.minorVersion = TlsMasterSecretParams.checkVersion(minorVersion);
    // Without a secret, getEncodedSecret() returns null.
    this.encodedSecret = null;
  }

  /**
   * Construct a TlsRsaPremasterSecretParams object.
   *
   * @param majorVersion The major version of the protocol version
   * @param minorVersion The minor version of the protocol version
   * @param encodedSecret An optional encoded secret of exactly 48 bytes; it is copied
   */
  public TlsRsaPremasterSecretParams(final int majorVersion, final int minorVersion,
      final byte[] encodedSecret) {
    this.majorVersion = TlsMasterSecretParams.checkVersion(majorVersion);
    this.minorVersion = TlsMasterSecretParams.checkVersion(minorVersion);
    // A null secret is accepted and stored as null. Any other length, such as 47 or 49, throws
    // IllegalArgumentException.
    if (encodedSecret != null) {
      if (encodedSecret.length != 48) {
        throw new IllegalArgumentException(ERROR_MESSAGE);
      }
      // The array is cloned, so later changes to the caller's array do not reach this spec.
      this.encodedSecret = encodedSecret.clone();
    } else {
      this.encodedSecret = null;
    }
  }

  /**
   * Get the major version of the protocol version.
   *
   * @return The checked major version
   */
  public int getMajorVersion() {
    return majorVersion;
  }

  /**
   * Get the minor version of the protocol version.
   *
   * @return The checked minor version
   */
  public int getMinorVersion() {
    return minorVersion;
  }

  /**
   * Get the encoded secret.
   *
   * @return A copy of the encoded secret, or null if none was given
   */
  public byte[] getEncodedSecret() {
    // A fresh copy is returned on each call, so callers cannot change the stored secret.
    return encodedSecret == null ? null : encodedSecret.clone();
  }
}
