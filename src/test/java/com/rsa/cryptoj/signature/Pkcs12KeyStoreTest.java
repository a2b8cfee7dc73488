/*
 * Checks that a PKCS #12 store loaded from the openssl fixture with the password cannot answer
 * size or key queries, which throw IllegalStateException, until engineLoad is called again with a
 * null stream. After that second load, the key and chain match the fixture's entry. The same
 * null-stream load on a new store leaves it empty.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.PASSWORD;
import static com.rsa.cryptoj.signature.KeyStores.PROVIDER;
import static com.rsa.cryptoj.signature.KeyStores.opensslEntry;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyStore;
import org.junit.jupiter.api.Test;

class Pkcs12KeyStoreTest {

  @Test
  void decryptsOnLoadWithoutStream() throws Exception {
    final Pkcs12KeyStore store = new Pkcs12KeyStore(PROVIDER, PROVIDER.getCryptoServices());
    // openssl.p12 keeps its certificates in an encrypted safe.
    store.engineLoad(KeyStores.openssl(), PASSWORD);
    assertThrows(IllegalStateException.class, () -> store.engineSize());
    assertThrows(IllegalStateException.class, () -> store.engineGetKey("key1", PASSWORD));
    // The null stream here opens the encrypted safe read by the first load rather than starting
    // over, since the entries are there afterwards.
    store.engineLoad(null, PASSWORD);
    final KeyStore.PrivateKeyEntry entry = opensslEntry();
    assertArrayEquals(entry.getPrivateKey().getEncoded(),
        store.engineGetKey("key1", PASSWORD).getEncoded());
    assertArrayEquals(entry.getCertificateChain(), store.engineGetCertificateChain("key1"));

    final Pkcs12KeyStore fresh = new Pkcs12KeyStore(PROVIDER, PROVIDER.getCryptoServices());
    fresh.engineLoad(null, PASSWORD);
    assertEquals(0, fresh.engineSize());
  }
}
