/*
 * Starts the module in FIPS 140 mode. For MD5withRSA with the shared key pair, and for
 * SHA256withRSA with a 1024-bit pair, it checks that the provider under test refuses initSign but
 * still verifies a signature the JDK's default provider made with the same key.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.RsaSignatureTest.DATA;
import static com.rsa.cryptoj.signature.RsaSignatureTest.KEYS;
import static com.rsa.cryptoj.signature.RsaSignatureTest.PROVIDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.Signature;

import org.junit.jupiter.api.Test;

/** FIPS 140 mode refuses MD5 and short keys for signing, not for verifying. */
class FipsModeTest {

  static {
    System.setProperty("com.rsa.cryptoj.fips140initialmode", "FIPS140_MODE");
  }

  /**
   * Uses the provider under test only for initSign and for verifying; the JDK's default provider
   * makes the signature.
   */
  static void refusesSignButVerifies(final String name, final KeyPair keys) throws Exception {
    final Signature ours = Signature.getInstance(name, PROVIDER);
    // The refusal comes at initSign, before any data is given.
    assertThrows(InvalidKeyException.class, () -> ours.initSign(keys.getPrivate()));
    final Signature jdk = Signature.getInstance(name);
    jdk.initSign(keys.getPrivate());
    jdk.update(DATA);
    final byte[] sig = jdk.sign();
    ours.initVerify(keys.getPublic());
    ours.update(DATA);
    assertTrue(ours.verify(sig), name);
  }

  @Test
  void signingIsRefused() throws Exception {
    // Under this setting the initial mode reads back as 0 and the authentication mode as 1.
    assertEquals(0, FipsModule.getFipsInitialMode());
    assertEquals(1, FipsModule.getFipsAuthMode());
    refusesSignButVerifies("MD5withRSA", KEYS);
    // The same refusal with SHA-256 when the key is 1024 bits.
    refusesSignButVerifies("SHA256withRSA", RsaSignatureTest.keys(1024));
  }
}
