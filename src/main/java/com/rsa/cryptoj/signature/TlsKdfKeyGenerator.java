package com.rsa.cryptoj.signature;

import com.rsa.crypto.MessageDigest;
import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;

import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS PRF over the module's digests. KDFTLS10 is P_MD5 xor P_SHA1 over the two halves of the
 * secret (RFC 2246); KDFTLS12/SHA224, /SHA256, /SHA384 and /SHA512 are P_hash (RFC 5246).
 */
final class TlsKdfKeyGenerator {

  private static final String TLS10 = "KDFTLS10";

  private final String kdf;
  private final CryptoProvider config;
  private final List<CryptoService> services;

  /** Any other kdf name throws IllegalArgumentException. */
  TlsKdfKeyGenerator(final String kdf, final CryptoProvider config,
      final List<CryptoService> services) {
    if (!kdf.equals(TLS10) && !kdf.matches("KDFTLS12/SHA(224|256|384|512)")) {
      throw new IllegalArgumentException("Unsupported KDF: " + kdf);
    }
    this.kdf = kdf;
    this.config = config;
    this.services = services;
  }

  /** Gives getBits() / 8 bytes; a null secret is an empty one. */
  SecretKey engineGenerateSecret(final TLSKDFKeyGenSpec spec) {
    final byte[] secret = spec.getSecret() == null ? new byte[0] : spec.getSecret();
    final byte[] seed = TlsKeyDerivation.concat(spec.getLabel(), spec.getSeed());
    final byte[] out = new byte[spec.getBits() / 8];
    if (kdf.equals(TLS10)) {
      // Each half takes the middle byte of an odd-length secret
      final int half = (secret.length + 1) / 2;
      xorHash("MD5", secret, 0, half, seed, out);
      xorHash("SHA1", secret, secret.length - half, secret.length, seed, out);
    } else {
      xorHash(kdf.substring(kdf.indexOf('/') + 1), secret, 0, secret.length, seed, out);
    }
    final SecretKey key = new SecretKeySpec(out, kdf);
    SensitiveData.clear(out);
    return key;
  }

  /** XORs P_hash(secret[from..to), seed) into out. */
  private void xorHash(final String digest, final byte[] secret, final int from, final int to,
      final byte[] seed, final byte[] out) {
    final MessageDigest md = DigestFactory.newDigest(digest, config, services);
    final int size = md.getDigestSize();
    final int block = size > 32 ? 128 : 64;
    byte[] key = Arrays.copyOfRange(secret, from, to);
    if (key.length > block) {
      md.update(key, 0, key.length);
      SensitiveData.clear(key);
      key = new byte[size];
      md.digest(key, 0);
    }
    final byte[] ipad = new byte[block];
    final byte[] opad = new byte[block];
    for (int i = 0; i < block; i++) {
      final int k = i < key.length ? key[i] : 0;
      ipad[i] = (byte) (k ^ 0x36);
      opad[i] = (byte) (k ^ 0x5c);
    }
    byte[] a = seed;
    for (int off = 0; off < out.length; off += size) {
      a = hmac(md, ipad, opad, a);
      final byte[] p = hmac(md, ipad, opad, TlsKeyDerivation.concat(a, seed));
      for (int i = 0; i < size && off + i < out.length; i++) {
        out[off + i] ^= p[i];
      }
      SensitiveData.clear(p);
    }
    SensitiveData.clear(ipad);
    SensitiveData.clear(opad);
    SensitiveData.clear(key);
  }

  /** HMAC of data, with the key already xored into the pads. */
  private static byte[] hmac(final MessageDigest md, final byte[] ipad, final byte[] opad,
      final byte[] data) {
    final byte[] mac = new byte[md.getDigestSize()];
    md.update(ipad, 0, ipad.length);
    md.update(data, 0, data.length);
    md.digest(mac, 0);
    md.update(opad, 0, opad.length);
    md.update(mac, 0, mac.length);
    md.digest(mac, 0);
    return mac;
  }
}
