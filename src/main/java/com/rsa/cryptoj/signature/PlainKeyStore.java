package com.rsa.cryptoj.signature;

import java.util.List;

/**
 * A key store variant that uses aliases exactly as given.
 */

public class PlainKeyStore extends PKCS12KeyStore {

  public PlainKeyStore(final CryptoProvider provider, final List<CryptoService> services) {
    super(provider, services);

  }

  /**
   * No normalisation: aliases are kept and matched exactly as given.
   */
  @Override
  protected String normalizeAlias(final String alias) {
    return alias;
  }

}
