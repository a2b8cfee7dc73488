package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.KeyStores.assertKey1;
import static com.rsa.cryptoj.signature.KeyStores.fill;
import static com.rsa.cryptoj.signature.KeyStores.load;
import static com.rsa.cryptoj.signature.KeyStores.ours;
import static com.rsa.cryptoj.signature.KeyStores.store;

import java.security.KeyStore;
import org.junit.jupiter.api.Test;

class PKCS12KeyStoreLegacyTest {

  static {
    // The JDK then writes keys under PBEWithSHA1AndDESede, certificates under
    // PBEWithSHA1AndRC2_40 and the MAC with HmacPBESHA1.
    System.setProperty("keystore.pkcs12.legacy", "true");
  }

  @Test
  void loadsLegacyJdkStores() throws Exception {
    assertKey1(ours(store(fill(load(KeyStore.getInstance("PKCS12", "SUN"), null)))));
  }
}
