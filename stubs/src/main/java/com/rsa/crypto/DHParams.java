/*
 * Stand-in for the crypto module (JCM): Diffie-Hellman domain parameters.
 */
package com.rsa.crypto;

public final class DHParams {

  private final byte[] p;
  private final byte[] g;
  private final byte[] q;
  private final int maxExponentLength;

  DHParams(byte[] p, byte[] g, byte[] q, int maxExponentLength) {
    this.p = p.clone();
    this.g = g.clone();
    this.q = q == null ? null : q.clone();
    this.maxExponentLength = maxExponentLength;
  }

  public byte[] getP() {
    return p.clone();
  }

  public byte[] getG() {
    return g.clone();
  }

  /** The subgroup order, or null when none was given. */
  public byte[] getQ() {
    return q == null ? null : q.clone();
  }

  public int getMaxExponentLength() {
    return maxExponentLength;
  }
}
