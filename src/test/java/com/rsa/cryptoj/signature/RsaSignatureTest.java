/*
 * Cross-checks the provider's RSA signatures against the JDK. It covers PKCS #1 v1.5 signatures in
 * both directions, and X9.31 signing with its deterministic NONE variants over precomputed hashes.
 * It covers PSS selected by digest name, through RSASSA-PSS with parameter specs, and as encoded
 * AlgorithmParameters. It also covers the MD5-and-SHA1 concatenation scheme and Signature cloning.
 * The shared helpers sign with one 2048-bit key pair, verify with its public key, and flip a bit
 * to make a bad signature.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.jupiter.api.Test;

/** The signatures through the provider, checked against the JDK's own. */
class RsaSignatureTest {

  static final CryptoProvider PROVIDER = new CryptoProvider();
  static final byte[] DATA = "The message to sign".getBytes();
  static final String[] SHA = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SHA512-224",
      "SHA512-256"};
  /**
   * Generated once when the class loads and shared by every test, so any signature made in one
   * helper verifies in another.
   */
  static final KeyPair KEYS = keys(2048);

  static KeyPair keys(final int bits) {
    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(bits);
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** SHA512-224 as the JDK names it: SHA-512/224. */
  static String jdk(final String digest) {
    // Example: "SHA256" becomes "SHA-256", and "SHA512-224" becomes "SHA-512-224" and then
    // "SHA-512/224".
    return digest.replace("SHA", "SHA-").replace("512-", "512/");
  }

  static byte[] hash(final String digest, final byte[] data) throws Exception {
    return MessageDigest.getInstance(jdk(digest)).digest(data);
  }

  static byte[] sign(final String name, final AlgorithmParameterSpec spec, final byte[] data)
      throws Exception {
    final Signature signature = Signature.getInstance(name, PROVIDER);
    if (spec != null) {
      signature.setParameter(spec);
    }
    signature.initSign(KEYS.getPrivate());
    signature.update(data);
    return signature.sign();
  }

  static boolean verify(final Signature signature, final byte[] data, final byte[] sig)
      throws Exception {
    signature.initVerify(KEYS.getPublic());
    signature.update(data);
    return signature.verify(sig);
  }

  static byte[] changed(final byte[] sig) {
    final byte[] copy = sig.clone();
    // Flips the lowest bit of the middle byte in a copy, so the original signature stays valid for
    // later checks.
    copy[copy.length / 2] ^= 1;
    return copy;
  }

  /** Verified by the JDK's RSASSA-PSS with digest and MGF1 digest d. */
  static boolean jdkPss(final String d, final int salt, final byte[] data, final byte[] sig)
      throws Exception {
    final Signature jdk = Signature.getInstance("RSASSA-PSS");
    // Salt length in bytes and trailer field 1, the 0xBC trailer, with the same digest used for
    // the hash and for MGF1.
    jdk.setParameter(new PSSParameterSpec(jdk(d), "MGF1", new MGF1ParameterSpec(jdk(d)), salt, 1));
    return verify(jdk, data, sig);
  }

  @Test
  void pkcs1SignaturesMeetTheJdks() throws Exception {
    for (String d : new String[] {"MD2", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512",
        "SHA512-224", "SHA512-256", "NONE"}) {
      // Only the truncated SHA-512 names change for the JDK ("SHA512/224withRSA"); MD2, NONE and
      // the rest keep the provider's spelling.
      final Signature jdk = Signature.getInstance(d.replace("512-", "512/") + "withRSA");
      final Signature ours = Signature.getInstance(d + "withRSA", PROVIDER);
      // The provider signs and the JDK verifies; then the JDK signs, and the provider accepts that
      // signature but rejects it once a bit is flipped.
      assertTrue(verify(jdk, DATA, sign(d + "withRSA", null, DATA)), d);
      jdk.initSign(KEYS.getPrivate());
      jdk.update(DATA);
      final byte[] sig = jdk.sign();
      assertTrue(verify(ours, DATA, sig), d);
      assertFalse(verify(ours, DATA, changed(sig)), d);
    }
    final Signature s = Signature.getInstance("SHA256withRSA", PROVIDER);
    // Null keys and EC keys must be refused with InvalidKeyException already at init, for signing
    // and verifying alike.
    assertThrows(InvalidKeyException.class, () -> s.initSign(null));
    assertThrows(InvalidKeyException.class, () -> s.initVerify((PublicKey) null));
    final KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
    assertThrows(InvalidKeyException.class, () -> s.initSign(ec.getPrivate()));
    assertThrows(InvalidKeyException.class, () -> s.initVerify(ec.getPublic()));
  }

  @Test
  void x931SignsAndVerifies() throws Exception {
    for (String d : SHA) {
      final byte[] sig = sign(d + "withX931RSA", null, DATA);
      final Signature ours = Signature.getInstance(d + "withX931RSA", PROVIDER);
      assertTrue(verify(ours, DATA, sig), d);
      assertFalse(verify(ours, DATA, changed(sig)), d);
      // SHA512-224 and SHA512-256 contain a hyphen, so only the other digests are checked through
      // the NONEwithX931RSAwith names.
      if (d.indexOf('-') < 0) {
        // X9.31 is deterministic: over the hash it gives the same signature.
        final String none = "NONEwithX931RSAwith" + d;
        assertArrayEquals(sig, sign(none, null, hash(d, DATA)), none);
        assertTrue(verify(Signature.getInstance(none, PROVIDER), hash(d, DATA), sig), none);
      }
    }
  }

  @Test
  void pssVariantsMeetTheJdks() throws Exception {
    for (String d : SHA) {
      // The name-based PSS variants are expected to use a salt as long as the digest. For example,
      // that is 32 bytes for SHA256 and 28 for SHA512-224.
      final int salt = hash(d, DATA).length;
      assertTrue(jdkPss(d, salt, DATA, sign(d + "withRSAandMGF1", null, DATA)), d);
      // The NONE variant signs the precomputed hash, yet the JDK must verify it over the original
      // data.
      final byte[] sig = sign("NONEwithRSAPSSwith" + d, null, hash(d, DATA));
      assertTrue(jdkPss(d, salt, DATA, sig), "NONE " + d);
    }
  }

  @Test
  void pssParameters() throws Exception {
    final PSSParameterSpec sha256 =
        new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
    final Signature named = Signature.getInstance("SHA256withRSAandMGF1", PROVIDER);
    // A SHA256-named instance accepts DEFAULT and then a SHA-256 spec, but must throw for a
    // SHA-384 spec.
    named.setParameter(PSSParameterSpec.DEFAULT);
    named.setParameter(sha256);
    assertThrows(InvalidAlgorithmParameterException.class, () -> named.setParameter(
        new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1)));

    assertTrue(jdkPss("SHA256", 32, DATA, sign("RSASSA-PSS", sha256, DATA)));

    // A provider-specific spec with a fixed 16-byte salt. With the salt fixed, signing twice gives
    // identical bytes, and the JDK verifies with salt length 16.
    final com.rsa.jsafe.provider.PSSParameterSpec salted =
        new com.rsa.jsafe.provider.PSSParameterSpec("sixteen salt by.".getBytes(), 1);
    salted.setJCEParameters(sha256);
    final byte[] sig = sign("RSASSA-PSS", salted, DATA);
    assertArrayEquals(sig, sign("RSASSA-PSS", salted, DATA));
    assertTrue(jdkPss("SHA256", 16, DATA, sig));
  }

  @Test
  void genericPssTakesTruncatedSha512() throws Exception {
    for (String d : new String[] {"SHA512-224", "SHA512-256"}) {
      final PSSParameterSpec spec =
          new PSSParameterSpec(jdk(d), "MGF1", new MGF1ParameterSpec(jdk(d)), 28, 1);
      assertTrue(jdkPss(d, 28, DATA, sign("RSASSA-PSS", spec, DATA)), d);
    }
  }

  @Test
  void getParametersGivesTheParametersInUse() throws Exception {
    final Signature s = Signature.getInstance("SHA512-224withRSAandMGF1", PROVIDER);
    s.initSign(KEYS.getPrivate());
    // After initSign the parameters follow the named variant: SHA512-224 for both hash and MGF1,
    // with a 28-byte salt. Their encoding must equal the JDK's byte for byte.
    final AlgorithmParameters params = s.getParameters();
    final PSSParameterSpec spec = params.getParameterSpec(PSSParameterSpec.class);
    assertEquals("SHA512-224", spec.getDigestAlgorithm());
    assertEquals("SHA512-224",
        ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
    assertEquals(28, spec.getSaltLength());

    final AlgorithmParameters jdk = AlgorithmParameters.getInstance("RSASSA-PSS");
    jdk.init(new PSSParameterSpec("SHA-512/224", "MGF1", MGF1ParameterSpec.SHA512_224, 28, 1));
    assertArrayEquals(jdk.getEncoded(), params.getEncoded());
    final AlgorithmParameters decoded = AlgorithmParameters.getInstance("PSS", PROVIDER);
    decoded.init(jdk.getEncoded());
    assertEquals(28, decoded.getParameterSpec(PSSParameterSpec.class).getSaltLength());
  }

  @Test
  void md5AndSha1SignsBothDigests() throws Exception {
    // 36 bytes: the 16-byte MD5 digest followed by the 20-byte SHA-1 digest. A raw NONEwithRSA
    // verifier must find exactly this under the signature.
    final byte[] pair = new byte[36];
    System.arraycopy(hash("MD5", DATA), 0, pair, 0, 16);
    System.arraycopy(hash("SHA1", DATA), 0, pair, 16, 20);
    final byte[] sig = sign("MD5andSHA1withRSA", null, DATA);
    assertTrue(verify(Signature.getInstance("NONEwithRSA"), pair, sig));
    assertTrue(verify(Signature.getInstance("MD5andSHA1withRSA", PROVIDER), DATA, sig));
  }

  @Test
  void cloneCarriesTheInput() throws Exception {
    final Signature s = Signature.getInstance("SHA256withRSA", PROVIDER);
    s.initSign(KEYS.getPrivate());
    // DATA has 19 bytes. The first 5 go in before the clone and the other 14 into the copy, so the
    // copy's signature must equal one over all 19.
    s.update(DATA, 0, 5);
    final Signature copy = (Signature) s.clone();
    copy.update(DATA, 5, DATA.length - 5);
    assertArrayEquals(sign("SHA256withRSA", null, DATA), copy.sign());
  }
}
