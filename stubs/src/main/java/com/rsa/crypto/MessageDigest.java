/*
 * Stand-in for the crypto module (JCM): a message digest over BouncyCastle's digests.
 */
package com.rsa.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA512tDigest;

public final class MessageDigest {

  private final Digest digest;

  MessageDigest(String name) {
    this.digest = newDigest(name);
  }

  public void update(byte[] input, int offset, int length) {
    digest.update(input, offset, length);
  }

  /** Writes the digest at the offset, resets, and returns the digest length. */
  public int digest(byte[] output, int offset) {
    return digest.doFinal(output, offset);
  }

  public int getDigestSize() {
    return digest.getDigestSize();
  }

  public void reset() {
    digest.reset();
  }

  /** The digests by the module's names: MD2, MD5, SHA1 ... SHA512, SHA512-224, SHA512-256. */
  static Digest newDigest(String name) {
    switch (name.toUpperCase()) {
      case "MD2":
        return new MD2Digest();
      case "MD5":
        return new MD5Digest();
      case "SHA1":
        return new SHA1Digest();
      case "SHA224":
        return new SHA224Digest();
      case "SHA256":
        return new SHA256Digest();
      case "SHA384":
        return new SHA384Digest();
      case "SHA512":
        return new SHA512Digest();
      case "SHA512-224":
        return new SHA512tDigest(224);
      case "SHA512-256":
        return new SHA512tDigest(256);
      default:
        throw new CryptoException("Unsupported digest: " + name);
    }
  }
}
