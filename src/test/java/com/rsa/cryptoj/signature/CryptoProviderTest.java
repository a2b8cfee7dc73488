package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import org.junit.jupiter.api.Test;

class CryptoProviderTest {

  @Test
  void loadsTheModuleAndRegisters() {
    CryptoProvider provider = new CryptoProvider();

    assertTrue(FipsModule.isModuleLoaded());
    assertEquals(6.3, FipsModule.getModuleConfig().getVersionDouble());
    assertTrue(FipsModule.getJcmJarFile().exists());
    assertEquals(FipsCallerCheck.LEVEL_TWO, FipsCallerCheck.getFipsModeLevel());
    assertFalse(FipsCallerCheck.isCalledFromJceVerifier());
    assertTrue(Security.addProvider(provider) > 0);
    assertEquals(provider, Security.getProvider(provider.getName()));
  }

  @Test
  void acceptsOnlyTheSupportedModuleVersions() {
    assertTrue(FipsModule.isSupportedJcmVersion(6.25));
    assertFalse(FipsModule.isSupportedJcmVersion(6.2));
  }
}
