/*
 * Signs with the module's default random set to the FIPS 186 generator and checks that the JDK's
 * default SHA256withRSA accepts the signature.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.RsaSignatureTest.DATA;
import static com.rsa.cryptoj.signature.RsaSignatureTest.sign;
import static com.rsa.cryptoj.signature.RsaSignatureTest.verify;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Signature;

import org.junit.jupiter.api.Test;

/** The module random can be the FIPS 186-2 generator. */
class Fips186RandomTest {

  static {
    // Set in the static initializer so the setting is in place before the test body first signs.
    System.setProperty("com.rsa.crypto.default.random", "FIPS186PRNG");
  }

  @Test
  void signsWithFips186Random() throws Exception {
    final byte[] sig = sign("SHA256withRSA", null, DATA);
    assertTrue(verify(Signature.getInstance("SHA256withRSA"), DATA, sig));
  }
}
