/*
 * Writes a filled key store with the PKCS12 MAC algorithm set to NONE, checks that the PFX carries
 * no macData, and loads it back with key1 intact.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.assertKey1;
import static com.rsa.cryptoj.signature.KeyStores.fill;
import static com.rsa.cryptoj.signature.KeyStores.ours;
import static com.rsa.cryptoj.signature.KeyStores.store;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PKCS12KeyStoreMacNoneTest {

  static {
    System.setProperty("keystore.pkcs12.macAlgorithm", "NONE");
  }

  @Test
  void storesWithoutMac() throws Exception {
    final byte[] bytes = store(fill(ours(null)));
    // Decoding the written bytes as PFX shows the optional macData field absent.
    assertNull(AsnCodec.decode("PFX", bytes, 0).get("macData"));
    assertKey1(ours(bytes));
  }
}
