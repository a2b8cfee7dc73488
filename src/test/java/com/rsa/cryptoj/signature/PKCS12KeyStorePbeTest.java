package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.assertKey1;
import static com.rsa.cryptoj.signature.KeyStores.fill;
import static com.rsa.cryptoj.signature.KeyStores.ours;
import static com.rsa.cryptoj.signature.KeyStores.store;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import org.junit.jupiter.api.Test;

class PKCS12KeyStorePbeTest {

  static {
    System.setProperty("com.rsa.cryptoj.pkcs12.defaultpbe", "PKCS12PBE");
  }

  @Test
  void storesUnderPkcs12Pbe() throws Exception {
    assertKey1(ours(store(fill(ours(null)))));
    // openssl.p12's key is under PBES2; written back, it is under PKCS #12 PBE.
    final KeyStore openssl = KeyStore.getInstance("PKCS12", KeyStores.PROVIDER);
    openssl.load(KeyStores.openssl(), KeyStores.PASSWORD);
    final byte[] bytes = store(openssl);
    assertFalse(new String(bytes, ISO_8859_1).contains(
        new String(PkcsOid.PBES2.toAsn().getEncoded(), ISO_8859_1)));
    assertKey1(ours(bytes));
  }

  /** A key under PBES2, which store() converts to PKCS #12 PBE, is read back after it. */
  @Test
  void getsConvertedKeyAfterStore() throws Exception {
    final KeyStore store = ours(null);
    final byte[] key = KeyStores.opensslEntry().getPrivateKey().getEncoded();
    store.setKeyEntry("k", KeyStores.jdkEncrypted("PBEWithHmacSHA256AndAES_128", key,
        KeyStores.PASSWORD), KeyStores.opensslEntry().getCertificateChain());
    store(store);
    assertArrayEquals(key, store.getKey("k", KeyStores.PASSWORD).getEncoded());
  }

  /**
   * A key under another password is kept as it is on load, though the store password passes the
   * padding check of its decryption.
   */
  @Test
  void keepsKeyUnderAnotherPassword() throws Exception {
    final byte[] key = KeyStores.opensslEntry().getPrivateKey().getEncoded();
    final char[] keyPassword = "key password".toCharArray();
    final byte[] encrypted = KeyStores.jdkEncrypted("PBEWithSHA1AndDESede", key, keyPassword);
    final char[] storePassword = KeyStores.paddingPassword(encrypted);
    final KeyStore store = ours(null);
    store.setKeyEntry("k", encrypted, KeyStores.opensslEntry().getCertificateChain());
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, storePassword);
    store.load(new ByteArrayInputStream(out.toByteArray()), storePassword);
    assertArrayEquals(key, store.getKey("k", keyPassword).getEncoded());
  }
}
