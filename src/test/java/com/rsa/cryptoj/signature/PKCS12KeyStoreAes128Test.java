package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.assertKey1;
import static com.rsa.cryptoj.signature.KeyStores.fill;
import static com.rsa.cryptoj.signature.KeyStores.ours;
import static com.rsa.cryptoj.signature.KeyStores.store;

import java.security.KeyStore;
import org.junit.jupiter.api.Test;

class PKCS12KeyStoreAes128Test {

  static {
    System.setProperty("keystore.pkcs12.keyProtectionAlgorithm", "PBEWithHmacSHA256AndAES_128");
  }

  /** The key is read back under a 128-bit AES key, though the PRF's name holds "256". */
  @Test
  void readsKeyUnderAes128() throws Exception {
    final KeyStore store = fill(ours(null));
    assertKey1(store);
    assertKey1(ours(store(store)));
  }
}
