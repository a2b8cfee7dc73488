/*
 * Stand-in for the crypto module (JCM): the configuration of a loaded module, built on
 * BouncyCastle and the JDK.
 */
package com.rsa.crypto;

public final class ModuleConfig {

  private EntropySource entropySource;
  private CryptoModule module;

  public double getVersionDouble() {
    return 6.3;
  }

  public boolean isFIPS140Compliant() {
    return false;
  }

  public synchronized void setEntropySource(EntropySource entropySource) {
    this.entropySource = entropySource;
  }

  /** The module's single crypto module, made on first use. */
  public synchronized CryptoModule getCryptoModule() {
    if (module == null) {
      module = new CryptoModule(this);
    }
    return module;
  }

  synchronized EntropySource getEntropySource() {
    if (entropySource == null) {
      throw new CryptoException("No entropy source is set.");
    }
    return entropySource;
  }
}
