/*
 * Seeds system and security properties in the static block and checks how the module reads them. A
 * bad value falls back, and a security property wins over a system property. It also checks the
 * config file and KAT status file paths and which authentication-level checks pass.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.Security;

import org.junit.jupiter.api.Test;

/** Settings as the properties of this JVM give them; FipsSettings reads them once. */
class FipsSettingsTest {

  static {
    // A negative timeout is read back as 0.
    System.setProperty("com.rsa.cryptoj.connect.timeout", "-5");
    System.setProperty("keystore.pkcs12.keyProtectionAlgorithm", "PBEWithMD5AndDES");
    System.setProperty("keystore.pkcs12.macIterationCount", "5");
    // Set both ways with different values; the security property wins, giving 2048 instead of 5.
    Security.setProperty("keystore.pkcs12.macIterationCount", "2048");
  }

  @Test
  void readsSecurityPropertiesOverSystemPropertiesAndFallsBack() {
    assertEquals(0, FipsModule.getConnectTimeout());
    // The PBEWithMD5AndDES value set above is not taken; PBEWithHmacSHA256AndAES_256 comes back
    // instead.
    assertEquals("PBEWithHmacSHA256AndAES_256", FipsModule.getKeyProtectionAlgorithm());
    assertEquals(2048, FipsModule.getMacIterations());
    assertEquals("HmacPBESHA256", FipsModule.getMacAlgorithm());
  }

  @Test
  void configFileIsRequiredAndKatStatusFileDefaultsToTheWorkingDirectory() throws Exception {
    // With no config file property, asking for the config file throws. The KAT status file falls
    // back to a hidden file in the canonical working directory.
    assertThrows(FipsException.class, FipsModule::getConfigFile);
    File expected = new File(new File(System.getProperty("user.dir")).getCanonicalPath(),
        ".com.rsa.cryptoj.fips140.katstatus.properties");
    assertEquals(expected, FipsModule.getConfigFileOverride());
  }

  @Test
  void levelChecksFollowTheAuthenticationLevel() {
    // Level 1 checks pass and level 2 checks throw under the authentication level these settings
    // give.
    assertDoesNotThrow(FipsModule::checkLevel1Mode);
    assertThrows(SecurityException.class, FipsModule::checkLevel2Mode);
  }
}
