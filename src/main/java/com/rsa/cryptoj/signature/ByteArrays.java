package com.rsa.cryptoj.signature;

import java.security.MessageDigest;

/**
 * Byte array comparison and facts about the running JVM.
 */
final class ByteArrays {

  private ByteArrays() {
  }

  /** Equal contents, compared in constant time; two nulls are equal. */
  static boolean areEqual(final byte[] a, final byte[] b) {
    return MessageDigest.isEqual(a, b);
  }

  static boolean isIbmJvm() {
    return System.getProperty("java.vendor", "").contains("IBM");
  }

  static boolean hasJarVerifier() {
    return classExists("javax.crypto.JarVerifier");
  }

  /** Whether the JCE classes carry short, obfuscated names. */
  static boolean hasShortJceClassNames() {
    return classExists("javax.crypto.b");
  }

  private static boolean classExists(final String name) {
    try {
      Class.forName(name);
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
