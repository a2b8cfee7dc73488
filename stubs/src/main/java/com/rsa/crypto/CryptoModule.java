/*
 * Stand-in for the crypto module (JCM): the factory for the module's algorithms, handing the
 * work on to BouncyCastle.
 */
package com.rsa.crypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.EntropySourceProvider;
import org.bouncycastle.crypto.prng.SP800SecureRandom;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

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
   * the like, seeded from the configured entropy source.
   */
  public SecureRandom newSecureRandom(String name) {
    final String[] parts = name.split("/");
    final EntropySource source = config.getEntropySource();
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
}
