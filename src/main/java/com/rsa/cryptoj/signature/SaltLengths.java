package com.rsa.cryptoj.signature;

/**
 * The default PSS salt length: the output length of the digest.
 */
final class SaltLengths {

  private SaltLengths() {
  }

  /** In bytes; names such as SHA1, SHA-256 or SHA512-224. */
  static int forDigest(final String name) {
    switch (name.toUpperCase().replace("-", "").replace("/", "")) {
      case "SHA1":
        return 20;
      case "SHA224":
      case "SHA512224":
        return 28;
      case "SHA256":
      case "SHA512256":
        return 32;
      case "SHA384":
        return 48;
      case "SHA512":
        return 64;
      default:
        throw new IllegalArgumentException("No salt length for digest " + name);
    }
  }
}
