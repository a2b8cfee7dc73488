package com.rsa.cryptoj.signature;

import com.rsa.crypto.CryptoModule;

/**
 * One crypto module that the provider can use.
 */
public final class CryptoService {

  private final CryptoModule module;

  public CryptoService(final CryptoModule module) {
    this.module = module;
  }

  public CryptoModule getModule() {
    return module;
  }
}
