/*
 * Helpers for TLS key derivation. computeSecret picks a KDF algorithm name from the protocol
 * version and hash name, runs TlsKdfKeyGenerator over the secret, label and seed, and returns the
 * encoded key bytes. The class also holds the master secret labels, a padding table and a
 * byte-array concatenation helper.
 */
package com.rsa.cryptoj.signature;

import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;

import java.util.Arrays;
import java.util.List;

class TlsKeyDerivation {

  // The protocol versions as integers
  public static final int TLS10_VERSION = 0x0301; // Version 3.1
  public static final int TLS12_VERSION = 0x0303; // Version 3.3

  // Labels for master secret
  static final byte[] MASTER_SECRET_LABEL = "master secret".getBytes();
  static final byte[] EXTENDED_MASTER_SECRET_LABEL = "extended master secret".getBytes();

  // Padding rows "A", "BB", "CCC", ... up to ten characters
  private static final int PAD_START = 0x41;
  /**
   * Row i holds i+1 copies of byte 0x41+i: row 0 is "A", row 2 is "CCC", and row 9 is ten "J"
   * bytes.
   */
  static final byte[][] PADDING_TABLE = buildPaddingTable();

  private static byte[][] buildPaddingTable() {
    byte[][] table = new byte[10][];
    for (int i = 0; i < table.length; i++) {
      byte[] row = new byte[i + 1];
      Arrays.fill(row, (byte) (PAD_START + i));
      table[i] = row;
    }
    return table;
  }

  /**
   * Returns a new array with a followed by b, for example {1, 2} and {3} give {1, 2, 3}; a null
   * argument throws NullPointerException.
   */
  static byte[] concat(byte[] a, byte[] b) {
    int lengthA = a.length;
    int lengthB = b.length;
    byte[] total = new byte[lengthA + lengthB];
    System.arraycopy(a, 0, total, 0, lengthA);
    System.arraycopy(b, 0, total, lengthA, lengthB);
    return total;
  }

  /**
   * Any version other than 0x0303 gives KDFTLS10 and ignores the hash. For TLS 1.2, SHA-224,
   * SHA-384 and SHA-512, with or without the hyphen, select that hash. A null hash gives
   * "KDFTLS12/null", and any other name, including SHA-256, gives SHA256.
   */
  private static String kdfAlgorithmName(final int kdfVersion, final String hashAlgorithm) {
    // the KDF algorithm for TLS12 defaults to SHA-256
    if (kdfVersion == TlsKeyDerivation.TLS12_VERSION) {
      if (hashAlgorithm == null) {
        return "KDFTLS12/null";
      }
      if (hashAlgorithm.equals("SHA224")
          || hashAlgorithm.equals("SHA-224")) {
        return "KDFTLS12/SHA224";
      } else if (hashAlgorithm.equals("SHA384")
          || hashAlgorithm.equals("SHA-384")) {
        return "KDFTLS12/SHA384";

      } else if (hashAlgorithm.equals("SHA512")
          || hashAlgorithm.equals("SHA-512")) {
        return "KDFTLS12/SHA512";
      } else {
        return "KDFTLS12/SHA256";
      }
    } else {
      return "KDFTLS10";
    }
  }

  /**
   * bits is the requested output length in bits and is passed through to the key generation spec.
   */
  static byte[] computeSecret(final int bits, final byte[] secretBytes, final byte[] labelBytes,
      final byte[] seedBytes, final int kdfVersion, final String hashAlgorithm,
      final CryptoProvider provider, final List<CryptoService> services) {

    String kdf = kdfAlgorithmName(kdfVersion, hashAlgorithm);
    TLSKDFKeyGenSpec spec = null;
    try {
      TlsKdfKeyGenerator generator = new TlsKdfKeyGenerator(kdf, provider, services);
      spec = new TLSKDFKeyGenSpec(bits, secretBytes, labelBytes, seedBytes);
      return generator.engineGenerateSecret(spec).getEncoded();
    } catch (Exception e) {
      throw new IllegalStateException("Could not compute secret.");
    } finally {
      if (spec != null) {
        spec.clearSensitiveData();
      }
    }
  }

}
