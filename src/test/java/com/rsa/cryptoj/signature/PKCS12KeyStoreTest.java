/*
 * Exercises the provider's PKCS12 KeyStore through the KeyStores helpers. It covers entry
 * bookkeeping and refusals in memory, store and load round trips, and interchange with the JDK's
 * SUN store and an outside store. It also covers keys given as already encrypted bytes and the
 * engineProbe format check. Most tests build a store with fill(ours(null)), write it under
 * PASSWORD with store(), and read it back with ours(bytes). The encrypted-key tests depend on
 * store() re-encrypting such keys under the store password.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.PASSWORD;
import static com.rsa.cryptoj.signature.KeyStores.PROVIDER;
import static com.rsa.cryptoj.signature.KeyStores.assertKey1;
import static com.rsa.cryptoj.signature.KeyStores.fill;
import static com.rsa.cryptoj.signature.KeyStores.jdkEncrypted;
import static com.rsa.cryptoj.signature.KeyStores.load;
import static com.rsa.cryptoj.signature.KeyStores.opensslEntry;
import static com.rsa.cryptoj.signature.KeyStores.other;
import static com.rsa.cryptoj.signature.KeyStores.ours;
import static com.rsa.cryptoj.signature.KeyStores.store;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import org.junit.jupiter.api.Test;

class PKCS12KeyStoreTest {

  @Test
  void keepsEntries() throws Exception {
    // A fresh store holding key1 with its two-certificate chain and the certificate entry other.
    final KeyStore store = fill(ours(null));
    final Certificate[] chain = store.getCertificateChain("key1");
    final PrivateKey key = opensslEntry().getPrivateKey();
    assertEquals(new HashSet<>(Arrays.asList("key1", "other")),
        new HashSet<>(Collections.list(store.aliases())));
    // Alias lookup ignores case.
    assertTrue(store.containsAlias("KEY1"));
    assertTrue(store.isKeyEntry("key1") && store.isCertificateEntry("other"));
    assertFalse(store.isCertificateEntry("key1") || store.isKeyEntry("other"));
    assertEquals(2, chain.length);
    assertEquals(chain[0], store.getCertificate("key1"));
    assertEquals("other", store.getCertificateAlias(other()));
    assertNotNull(store.getCreationDate("key1"));
    // An empty password is refused for a private key entry.
    assertThrows(KeyStoreException.class,
        () -> store.setKeyEntry("k", key, new char[0], chain));
    // A public key is refused as a key entry.
    assertThrows(KeyStoreException.class,
        () -> store.setKeyEntry("k", chain[0].getPublicKey(), PASSWORD, chain));
    // key1 already holds a key entry, so a certificate entry cannot replace it.
    assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("key1", other()));
    // Deleting key1 leaves only other, so the size drops from 2 to 1.
    store.deleteEntry("key1");
    assertEquals(1, store.size());
  }

  @Test
  void storesAndLoads() throws Exception {
    // One round trip: the bytes written under PASSWORD are loaded into a new store.
    final byte[] bytes = store(fill(ours(null)));
    final KeyStore back = ours(bytes);
    assertKey1(back);
    assertEquals(other(), back.getCertificate("other"));
    assertEquals(2, back.size());

    final KeyStore wrong = KeyStore.getInstance("PKCS12", PROVIDER);
    // A wrong store password makes load throw IOException, as KeyStore.load specifies for a bad
    // password.
    assertThrows(IOException.class,
        () -> wrong.load(new ByteArrayInputStream(bytes), "wrong".toCharArray()));
    // Loading from null afterwards still gives an empty, usable store.
    wrong.load(null, null);
    assertEquals(0, wrong.size());
  }

  @Test
  void interoperates() throws Exception {
    // Written by ours and read by SUN, then written by SUN and read by ours.
    assertKey1(load(KeyStore.getInstance("PKCS12", "SUN"), store(fill(ours(null)))));
    assertKey1(ours(store(fill(load(KeyStore.getInstance("PKCS12", "SUN"), null)))));
    final KeyStore openssl = KeyStore.getInstance("PKCS12", PROVIDER);
    // A store written outside the JDK loads with key1 and its chain.
    openssl.load(KeyStores.openssl(), PASSWORD);
    assertKey1(openssl);
  }

  @Test
  void keepsEncryptedKeys() throws Exception {
    final KeyStore store = ours(null);
    final Certificate[] chain = opensslEntry().getCertificateChain();
    final byte[] key = opensslEntry().getPrivateKey().getEncoded();
    final char[] password = "key password".toCharArray();
    // Bytes already in EncryptedPrivateKeyInfo form are kept; getKey decrypts them with the key's
    // own password, not the store's.
    store.setKeyEntry("enc", jdkEncrypted("PBEWithSHA1AndDESede", key, password), chain);
    assertArrayEquals(key, store.getKey("enc", password).getEncoded());
    // Plain PKCS #8 bytes are not an EncryptedPrivateKeyInfo, so this form of setKeyEntry refuses
    // them.
    assertThrows(KeyStoreException.class, () -> store.setKeyEntry("bad", key, chain));
  }

  /** A key under PKCS #12 PBE, which store() converts to PBES2, is read back after it. */
  @Test
  void getsConvertedKeyAfterStore() throws Exception {
    final KeyStore store = ours(null);
    final byte[] key = opensslEntry().getPrivateKey().getEncoded();
    store.setKeyEntry("k", jdkEncrypted("PBEWithSHA1AndDESede", key, PASSWORD),
        opensslEntry().getCertificateChain());
    // The written bytes are discarded; only the effect on the in-memory entry is checked.
    store(store);
    assertArrayEquals(key, store.getKey("k", PASSWORD).getEncoded());
  }

  @Test
  void probes() throws Exception {
    // The SPI is built directly, since KeyStore does not expose engineProbe.
    final PKCS12KeyStore spi = new PKCS12KeyStore(PROVIDER, PROVIDER.getCryptoServices());
    assertTrue(spi.engineProbe(new ByteArrayInputStream(store(fill(ours(null))))));
    // A store written here and one written by another tool are recognised; the DER of a bare
    // certificate is not.
    assertTrue(spi.engineProbe(KeyStores.openssl()));
    assertFalse(spi.engineProbe(new ByteArrayInputStream(other().getEncoded())));
  }

  @Test
  void probesStoresAbove64KiB() throws Exception {
    final KeyStore store = ours(null);
    // 200 copies of the same certificate push the encoding past 65536 bytes, so probing is tried
    // on a stream longer than 64 KiB.
    for (int i = 0; i < 200; i++) {
      store.setCertificateEntry("cert" + i, other());
    }
    final byte[] bytes = store(store);
    assertTrue(bytes.length > 65536);
    assertTrue(new PKCS12KeyStore(PROVIDER, PROVIDER.getCryptoServices())
        .engineProbe(new ByteArrayInputStream(bytes)));
  }

  /** A key kept under its own PBES2 scheme, not the configured one, is read back after a load. */
  @Test
  void keepsItsOwnPbes2Scheme() throws Exception {
    final KeyStore store = ours(null);
    final byte[] key = opensslEntry().getPrivateKey().getEncoded();
    // Encrypted by the JDK under a SHA-512 PRF with AES-128.
    store.setKeyEntry("k", jdkEncrypted("PBEWithHmacSHA512AndAES_128", key, PASSWORD),
        opensslEntry().getCertificateChain());
    // Written and reloaded into a new store, so the key is read from the stored encoding.
    assertArrayEquals(key, ours(store(store)).getKey("k", PASSWORD).getEncoded());
  }

  /**
   * Converting a key under another password fails, though the store password passes the padding
   * check of its decryption.
   */
  @Test
  void refusesToConvertKeyUnderAnotherPassword() throws Exception {
    // Encrypted under "key password"; store() below gets a different password, chosen so that
    // decryption under it still ends in valid padding.
    final byte[] encrypted = jdkEncrypted("PBEWithSHA1AndDESede",
        opensslEntry().getPrivateKey().getEncoded(), "key password".toCharArray());
    final KeyStore store = ours(null);
    store.setKeyEntry("k", encrypted, opensslEntry().getCertificateChain());
    // store() reports the failed conversion as an IOException.
    assertThrows(IOException.class, () ->
        store.store(new ByteArrayOutputStream(), KeyStores.paddingPassword(encrypted)));
  }
}
