/*
 * Stand-in for the crypto module (JCM): its loader. The real module cannot be had here; this one
 * hands the work on to BouncyCastle and the JDK. It is not a FIPS 140 validated module.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.ModuleConfig;

public final class ModuleLoader {

  private ModuleLoader() {
  }

  public static ModuleConfig load() {
    return new ModuleConfig();
  }

  public static boolean isFIPS140Module() {
    return false;
  }
}
