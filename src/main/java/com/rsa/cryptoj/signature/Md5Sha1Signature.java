/*
 * Computes an MD5 and a SHA-1 digest over the same message bytes and hands their 36-byte
 * concatenation to an RSA signer that applies no digest of its own. Both init methods reset the
 * two digests before initializing the signer. Updates feed both digests the same bytes in step.
 * Sign and verify first build the digest pair, then pass it to the signer in a single update
 * before asking it for the result. The two parameter methods only throw.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.MessageDigest;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.List;

/** Implements RSA signing algorithm */
public class Md5Sha1Signature extends SignatureSpi {

  private final MessageDigest sha1Digest;

  private final MessageDigest md5Digest;

  private final RsaSignature rsaSigner;

  private static final String DEPRECATED_MESSAGE = "JSAFE provider does not support deprecated methods.";

  public Md5Sha1Signature(CryptoProvider config,
                          List<CryptoService> providers) {
    this.sha1Digest = DigestFactory.newDigest("SHA1", config, providers);
    this.md5Digest = DigestFactory.newDigest("MD5", config, providers);
    // The NONEwithRSA variant is used because hashing is done in this class; passing null gives it
    // no module.
    this.rsaSigner = new RsaSignature.NoDigestRsa(config, providers, null);
  }

  @Override
  public void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    // Resetting both digests drops any bytes already fed, so the signature covers only data given
    // after this init.
    sha1Digest.reset();
    md5Digest.reset();
    rsaSigner.engineInitSign(privateKey, random);
  }

  @Override
  public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    this.engineInitSign(privateKey, null);
  }

  @Override
  public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    sha1Digest.reset();
    md5Digest.reset();
    rsaSigner.engineInitVerify(publicKey);
  }

  @Override
  public void engineUpdate(byte b) throws SignatureException {
    // A single byte is wrapped in an array so both digests see it through the same path as array
    // updates.
    this.engineUpdate(new byte[]{b}, 0, 1);
  }

  @Override
  public void engineUpdate(byte[] b, int off, int len) {
    md5Digest.update(b, off, len);
    sha1Digest.update(b, off, len);
  }

  @Override
  public byte[] engineSign() throws SignatureException {
    // Get digests
    final byte[] md5AndSha1 = digestPair();

    // Sign the digest pair (direct)
    rsaSigner.engineUpdate(md5AndSha1, 0, md5AndSha1.length);
    return rsaSigner.engineSign();
  }

  @Override
  public boolean engineVerify(byte[] sigBytes) throws SignatureException {
    // Get digests
    final byte[] md5AndSha1 = digestPair();

    // Verify the digest pair (direct)
    rsaSigner.engineUpdate(md5AndSha1, 0, md5AndSha1.length);
    return rsaSigner.engineVerify(sigBytes);
  }

  private byte[] digestPair() {
    // MD5 output (16 bytes) fills offsets 0 to 15 and SHA-1 output (20 bytes) fills 16 to 35, so
    // 16 + 20 = 36 bytes in total.
    byte[] pair = new byte[36];
    md5Digest.digest(pair, 0);
    sha1Digest.digest(pair, 16);

    return pair;
  }

  /**
   * @deprecated not supported, always throws InvalidParameterException
   */
  @Deprecated
  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new InvalidParameterException(DEPRECATED_MESSAGE);
  }

  /**
   * @deprecated not supported, always throws InvalidParameterException
   */
  @Deprecated
  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new InvalidParameterException(DEPRECATED_MESSAGE);
  }
}
