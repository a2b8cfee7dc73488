package com.rsa.jsafe.provider;

import java.security.Provider;
import java.util.List;

/**
 * Chooses the provider that serves a request made on behalf of a provider.
 */
public final class ProviderSelector {

  private ProviderSelector() {
  }

  /** config when it is listed or the list is empty, else the first listed provider. */
  public static Provider select(final Provider config, final List<? extends Provider> providers) {
    for (Provider provider : providers) {
      if (provider == config) {
        return config;
      }
    }
    return providers.isEmpty() ? config : providers.get(0);
  }
}
