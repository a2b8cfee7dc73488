/*
 * Stand-in for the crypto module (JCM): RSA signatures over BouncyCastle. PKCS #1 v1.5
 * (<digest>/RSA, NoDigest/RSA), X9.31 (<digest>/X931RSA, NoDigest/X931RSA/<digest> over a given
 * hash) and PSS (<digest>/RSAPSS/MGF1/<digest>, NODIGEST/RSAPSS/MGF1/<digest> over a given hash).
 * Parameters: saltLen, salt, tfOption (trailer field, 1 only) and blinding (0 turns it off).
 * The input is kept until sign or verify, so a clone carries it.
 */
package com.rsa.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.Prehash;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.X931Signer;
import org.bouncycastle.util.Arrays;

public final class Signature implements Cloneable {

  private final String digestName;
  private final String scheme;
  private final String hashName;
  private RSAKeyParameters key;
  private AlgInputParams params;
  private SecureRandom random;
  private ByteArrayOutputStream data = new ByteArrayOutputStream();

  Signature(String algorithm) {
    String[] parts = algorithm.split("/");
    boolean noDigest = "NoDigest".equalsIgnoreCase(parts[0]);
    digestName = noDigest ? null : parts[0];
    scheme = parts.length > 1 ? parts[1].toUpperCase() : "";
    int length = scheme.equals("RSAPSS") ? 4 : scheme.equals("X931RSA") && noDigest ? 3 : 2;
    if (parts.length != length || (length == 4 && !parts[2].equalsIgnoreCase("MGF1"))
        || !(scheme.equals("RSA") || scheme.equals("X931RSA") || scheme.equals("RSAPSS"))) {
      throw new CryptoException("Unsupported signature: " + algorithm);
    }
    hashName = length > 2 ? parts[length - 1] : digestName;
    if (hashName != null) {
      MessageDigest.newDigest(hashName);
    }
    if (digestName != null) {
      MessageDigest.newDigest(digestName);
    }
  }

  public void initSign(PrivateKey key, AlgInputParams params, SecureRandom random) {
    init(key, params, random);
  }

  public void initVerify(PublicKey key, AlgInputParams params) {
    init(key, params, null);
  }

  private void init(Key key, AlgInputParams params, SecureRandom random) {
    this.key = ((KeyBuilder.RsaKey) key).getParams();
    this.params = params;
    this.random = random;
    data.reset();
  }

  /** Takes new parameters for the key already set; refused before an init. */
  public void reInit(AlgInputParams params) {
    if (key == null) {
      throw new IllegalStateException("Signature is not initialized.");
    }
    this.params = params;
    data.reset();
  }

  public void update(byte[] input, int offset, int length) {
    if (key == null) {
      throw new SignatureException("Signature is not initialized.");
    }
    data.write(input, offset, length);
  }

  public byte[] sign() {
    try {
      if (scheme.equals("RSA")) {
        byte[] block = pkcs1Block();
        return pkcs1(true).processBlock(block, 0, block.length);
      }
      Signer signer = newSigner();
      signer.init(true, keyParams(true));
      signer.update(data.toByteArray(), 0, data.size());
      return signer.generateSignature();
    } catch (Exception e) {
      throw new SignatureException("Signing failed: " + e.getMessage());
    } finally {
      data.reset();
    }
  }

  public boolean verify(byte[] signature) {
    try {
      if (scheme.equals("RSA")) {
        try {
          return Arrays.constantTimeAreEqual(pkcs1Block(),
              pkcs1(false).processBlock(signature, 0, signature.length));
        } catch (InvalidCipherTextException e) {
          return false;
        }
      }
      Signer signer = newSigner();
      signer.init(false, keyParams(false));
      signer.update(data.toByteArray(), 0, data.size());
      return signer.verifySignature(signature);
    } catch (IOException | RuntimeException e) {
      throw new SignatureException("Verification failed: " + e.getMessage());
    } finally {
      data.reset();
    }
  }

  @Override
  public Object clone() {
    try {
      Signature copy = (Signature) super.clone();
      copy.data = new ByteArrayOutputStream();
      copy.data.write(data.toByteArray(), 0, data.size());
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new CryptoException("Cannot clone signature.", e);
    }
  }

  public void clearSensitiveData() {
    key = null;
    params = null;
    data.reset();
  }

  private PKCS1Encoding pkcs1(boolean signing) {
    PKCS1Encoding encoding = new PKCS1Encoding(engine());
    encoding.init(signing, keyParams(signing));
    return encoding;
  }

  /** The DigestInfo of the input's hash, or the input itself for NoDigest. */
  private byte[] pkcs1Block() throws IOException {
    if (digestName == null) {
      return data.toByteArray();
    }
    Digest digest = MessageDigest.newDigest(digestName);
    byte[] hash = new byte[digest.getDigestSize()];
    digest.update(data.toByteArray(), 0, data.size());
    digest.doFinal(hash, 0);
    return new DigestInfo(new AlgorithmIdentifier(digestOid(digestName), DERNull.INSTANCE), hash)
        .getEncoded(ASN1Encoding.DER);
  }

  private Signer newSigner() {
    if (scheme.equals("X931RSA")) {
      return new X931Signer(engine(), digestName != null ? MessageDigest.newDigest(digestName)
          : Prehash.forDigest(MessageDigest.newDigest(hashName)));
    }
    Digest mgf = MessageDigest.newDigest(hashName);
    Digest content = MessageDigest.newDigest(digestName != null ? digestName : hashName);
    Integer trailerField = (Integer) param("tfOption");
    if (trailerField != null && trailerField.intValue() != 1) {
      throw new CryptoException("Unsupported trailer field: " + trailerField);
    }
    byte trailer = PSSSigner.TRAILER_IMPLICIT;
    byte[] salt = (byte[]) param("salt");
    if (salt != null) {
      return digestName != null ? new PSSSigner(engine(), content, mgf, salt, trailer)
          : PSSSigner.createRawSigner(engine(), content, mgf, salt, trailer);
    }
    Integer saltLen = (Integer) param("saltLen");
    int length = saltLen != null ? saltLen.intValue() : content.getDigestSize();
    return digestName != null ? new PSSSigner(engine(), content, mgf, length, trailer)
        : PSSSigner.createRawSigner(engine(), content, mgf, length, trailer);
  }

  private AsymmetricBlockCipher engine() {
    Integer blinding = (Integer) param("blinding");
    return blinding != null && blinding.intValue() == 0 ? new RSAEngine() : new RSABlindedEngine();
  }

  private Object param(String name) {
    return params == null ? null : params.get(name);
  }

  private CipherParameters keyParams(boolean signing) {
    if (key == null) {
      throw new SignatureException("Signature is not initialized.");
    }
    // X931Signer takes the bare key (its blinded engine then draws from the default random).
    if (!signing || random == null || scheme.equals("X931RSA")) {
      return key;
    }
    final SecureRandom source = random;
    return new ParametersWithRandom(key, new java.security.SecureRandom() {
      @Override
      public void nextBytes(byte[] bytes) {
        source.nextBytes(bytes);
      }
    });
  }

  private static ASN1ObjectIdentifier digestOid(String name) {
    switch (name.toUpperCase()) {
      case "MD2":
        return PKCSObjectIdentifiers.md2;
      case "MD5":
        return PKCSObjectIdentifiers.md5;
      case "SHA1":
        return new ASN1ObjectIdentifier("1.3.14.3.2.26");
      case "SHA224":
        return NISTObjectIdentifiers.id_sha224;
      case "SHA256":
        return NISTObjectIdentifiers.id_sha256;
      case "SHA384":
        return NISTObjectIdentifiers.id_sha384;
      case "SHA512":
        return NISTObjectIdentifiers.id_sha512;
      case "SHA512-224":
        return NISTObjectIdentifiers.id_sha512_224;
      default:
        return NISTObjectIdentifiers.id_sha512_256;
    }
  }
}
