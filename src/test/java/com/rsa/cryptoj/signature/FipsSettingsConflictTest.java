/*
 * Sets the module's and the JCE's initial FIPS 140 mode security properties to different values
 * and checks that the provider then cannot be constructed.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Security;

import org.junit.jupiter.api.Test;

class FipsSettingsConflictTest {

  static {
    Security.setProperty("com.rsa.cryptoj.fips140initialmode", "FIPS140_MODE");
    Security.setProperty("com.rsa.cryptoj.jce.fips140initialmode", "NON_FIPS140_MODE");
  }

  @Test
  void refusesInitialModesThatDisagree() {
    // The SecurityException is thrown during static initialization, so the JVM wraps it in
    // ExceptionInInitializerError.
    Throwable e = assertThrows(ExceptionInInitializerError.class, CryptoProvider::new);
    assertInstanceOf(SecurityException.class, e.getCause());
  }
}
