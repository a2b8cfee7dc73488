/*
 * Checks three things. Constructing CryptoProvider loads the FIPS module, and the provider can be
 * added to and found in the JDK Security list. Only some module versions are accepted. The private
 * ModuleLocator.resolveJarFile maps a file URL to the jar even when a folder name holds a plus
 * sign.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoProviderTest {

  @Test
  void loadsTheModuleAndRegisters() {
    CryptoProvider provider = new CryptoProvider();

    assertTrue(FipsModule.isModuleLoaded());
    assertEquals(6.3, FipsModule.getModuleConfig().getVersionDouble());
    assertTrue(FipsModule.getJcmJarFile().exists());
    assertEquals(FipsCallerCheck.LEVEL_TWO, FipsCallerCheck.getFipsModeLevel());
    assertFalse(FipsCallerCheck.isCalledFromJceVerifier());
    // addProvider returns the position the provider was given, or -1 if a provider of that name
    // was already installed.
    assertTrue(Security.addProvider(provider) > 0);
    assertEquals(provider, Security.getProvider(provider.getName()));
  }

  @Test
  void acceptsOnlyTheSupportedModuleVersions() {
    // 6.25 is accepted while 6.2 is not.
    assertTrue(FipsModule.isSupportedJcmVersion(6.25));
    assertFalse(FipsModule.isSupportedJcmVersion(6.2));
  }

  @Test
  void findsTheModuleJarInAFolderWithAPlusSign(@TempDir final Path dir) throws Exception {
    final Path jar = Files.createDirectory(dir.resolve("a+b")).resolve("module.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry("a"));
    }
    // The method is private, so it is reached by reflection; a plus sign in the path must stay
    // literal, whereas URL form decoding would turn it into a space.
    final Method resolve = ModuleLocator.class.getDeclaredMethod("resolveJarFile", URL.class);
    resolve.setAccessible(true);
    assertEquals(jar.toFile(), resolve.invoke(null, jar.toUri().toURL()));
  }
}
