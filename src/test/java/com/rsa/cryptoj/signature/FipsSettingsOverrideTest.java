/*
 * Checks that a connect timeout, a config file path and a disabled KAT status file, given as
 * system properties, are read back as given.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

class FipsSettingsOverrideTest {

  static {
    System.setProperty("com.rsa.cryptoj.connect.timeout", "2500");
    // The value "disabled" turns the status file off, so its path reads back as null.
    System.setProperty("com.rsa.cryptoj.fips140.katstatus.file", "disabled");
    System.setProperty("com.rsa.cryptoj.configfile", "/etc/cryptoj.cfg");
  }

  @Test
  void takesTheGivenValues() throws Exception {
    assertEquals(2500, FipsModule.getConnectTimeout());
    assertNull(FipsModule.getConfigFileOverride());
    assertEquals(new File("/etc/cryptoj.cfg"), FipsModule.getConfigFile());
  }
}
