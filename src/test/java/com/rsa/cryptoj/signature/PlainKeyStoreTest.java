/*
 * Checks that PlainKeyStore treats aliases as case-sensitive: "Key1" and "key1" hold two separate
 * certificate entries, each returned under its own spelling, and "KEY1" matches neither.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.PROVIDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.cert.Certificate;
import org.junit.jupiter.api.Test;

class PlainKeyStoreTest {

  @Test
  void keepsTheCaseOfAliases() throws Exception {
    final PlainKeyStore store = new PlainKeyStore(PROVIDER, PROVIDER.getCryptoServices());
    final Certificate[] chain = KeyStores.opensslEntry().getCertificateChain();
    store.engineSetCertificateEntry("Key1", chain[0]);
    store.engineSetCertificateEntry("key1", chain[1]);
    // Two entries means the second setter did not overwrite the first.
    assertEquals(2, store.engineSize());
    assertEquals(chain[0], store.engineGetCertificate("Key1"));
    assertEquals(chain[1], store.engineGetCertificate("key1"));
    assertFalse(store.engineContainsAlias("KEY1"));
  }
}
