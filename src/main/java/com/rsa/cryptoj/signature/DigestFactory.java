/*
 * Asks each CryptoService's module in list order for a signature or digest engine, and returns the
 * first one made or throws the last module's failure. providersOf goes the other way, from a
 * module to the registered CryptoProviders built over it.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.Signature;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds module objects among the provider's services: the first module that makes one wins.
 */
final class DigestFactory {

  private DigestFactory() {
  }

  /** The module that made the signature is put in holder[0]. */
  static Signature newSignature(final String algorithm, final CryptoProvider config,
      final List<CryptoService> services, final CryptoModule[] holder) {
    // Thrown only when services is empty; otherwise each module's failure replaces it, so the last
    // one wins.
    CryptoException failure = new CryptoException("No service offers " + algorithm + ".");
    for (CryptoService service : services) {
      try {
        final Signature signature = service.getModule().newSignature(algorithm);
        // Set only on success, so holder[0] is unchanged when this throws.
        holder[0] = service.getModule();
        return signature;
      } catch (CryptoException e) {
        failure = e;
      }
    }
    throw failure;
  }

  static MessageDigest newDigest(final String name, final CryptoProvider config,
      final List<CryptoService> services) {
    CryptoException failure = new CryptoException("No service offers " + name + ".");
    for (CryptoService service : services) {
      try {
        return service.getModule().newMessageDigest(name);
      } catch (CryptoException e) {
        failure = e;
      }
    }
    throw failure;
  }

  /** The registered CryptoProviders that use the module. */
  static List<CryptoProvider> providersOf(final CryptoModule module) {
    final List<CryptoProvider> providers = new ArrayList<CryptoProvider>();
    for (Provider provider : Security.getProviders()) {
      if (provider instanceof CryptoProvider) {
        for (CryptoService service : ((CryptoProvider) provider).getCryptoServices()) {
          // Identity comparison: a provider counts only if it holds this very module object.
          if (service.getModule() == module) {
            providers.add((CryptoProvider) provider);
            // Stops after the first match, so a provider appears once even if several of its
            // services share the module.
            break;
          }
        }
      }
    }
    return providers;
  }
}
