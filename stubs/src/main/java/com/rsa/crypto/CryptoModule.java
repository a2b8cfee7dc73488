/*
 * Stand-in for the crypto module (JCM): the factory for the module's algorithms, handing the
 * work on to BouncyCastle.
 */
package com.rsa.crypto;

import java.math.BigInteger;
import java.util.Arrays;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.EntropySourceProvider;
import org.bouncycastle.crypto.prng.SP800SecureRandom;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;
import org.bouncycastle.util.BigIntegers;

public final class CryptoModule {

  private final ModuleConfig config;
  private final KeyBuilder keyBuilder = new KeyBuilder();

  CryptoModule(ModuleConfig config) {
    this.config = config;
  }

  /** Names such as SHA256/RSA, NoDigest/X931RSA/SHA1 or SHA256/RSAPSS/MGF1/SHA256. */
  public Signature newSignature(String algorithm) {
    return new Signature(algorithm);
  }

  public AlgInputParams newAlgInputParams() {
    return new AlgInputParams();
  }

  public MessageDigest newMessageDigest(String name) {
    return new MessageDigest(name);
  }

  /**
   * SP 800-90A generators by name: CTRDRBG/128 (AES), HMACDRBG/256/SHA256, HASHDRBG/128/SHA1 and
   * the like, and FIPS186Random, seeded from the configured entropy source.
   */
  public SecureRandom newSecureRandom(String name) {
    final String[] parts = name.split("/");
    final EntropySource source = config.getEntropySource();
    if (name.equals("FIPS186Random")) {
      return new Fips186Random(source);
    }
    final int strength;
    try {
      strength = Integer.parseInt(parts[1]);
    } catch (RuntimeException e) {
      throw new CryptoException("Unsupported random: " + name);
    }
    EntropySourceProvider entropy = bits -> new org.bouncycastle.crypto.prng.EntropySource() {
      public boolean isPredictionResistant() {
        return false;
      }

      public byte[] getEntropy() {
        return source.generateSeed((bits + 7) / 8);
      }

      public int entropySize() {
        return bits;
      }
    };
    SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(entropy)
        .setSecurityStrength(strength).setEntropyBitsRequired(strength);
    byte[] nonce = source.generateSeed(strength / 16);
    final SP800SecureRandom drbg;
    switch (parts[0]) {
      case "CTRDRBG":
        drbg = builder.buildCTR(AESEngine.newInstance(), strength, nonce, false);
        break;
      case "HMACDRBG":
        drbg = builder.buildHMAC(new HMac(MessageDigest.newDigest(parts[2])), nonce, false);
        break;
      case "HASHDRBG":
        drbg = builder.buildHash(MessageDigest.newDigest(parts[2]), nonce, false);
        break;
      default:
        throw new CryptoException("Unsupported random: " + name);
    }
    return new SecureRandom() {
      public void nextBytes(byte[] bytes) {
        drbg.nextBytes(bytes);
      }

      public void reseed() {
        drbg.reseed(null);
      }
    };
  }

  public KeyBuilder getKeyBuilder() {
    return keyBuilder;
  }

  /**
   * The general-purpose generator of FIPS 186-2, change notice 1, Appendix 3.1 with b = 160 and
   * no mod q: each 20-byte block w = G(t, XKEY), then XKEY = (1 + XKEY + w) mod 2^160. G is one
   * SHA-1 compression of XKEY padded with zeros, from SHA-1's initial value t (Appendix 3.3).
   */
  private static final class Fips186Random implements SecureRandom {
    private static final BigInteger MODULUS = BigInteger.ONE.shiftLeft(160);
    private final EntropySource source;
    private BigInteger xkey;

    Fips186Random(EntropySource source) {
      this.source = source;
      this.xkey = new BigInteger(1, source.generateSeed(20));
    }

    public synchronized void nextBytes(byte[] bytes) {
      for (int off = 0; off < bytes.length; off += 20) {
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(BigIntegers.asUnsignedByteArray(20, xkey), 0, 20);
        sha1.update(new byte[44], 0, 44);
        // The full block is compressed on update; the state holds H0..H4 after 16 bytes.
        byte[] w = Arrays.copyOfRange(sha1.getEncodedState(), 16, 36);
        xkey = xkey.add(BigInteger.ONE).add(new BigInteger(1, w)).mod(MODULUS);
        System.arraycopy(w, 0, bytes, off, Math.min(20, bytes.length - off));
      }
    }

    /** Adds fresh entropy to XKEY, as the optional input XSEED does. */
    public synchronized void reseed() {
      xkey = xkey.add(new BigInteger(1, source.generateSeed(20))).mod(MODULUS);
    }
  }
}
