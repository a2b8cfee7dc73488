/*
 * Checks that RSA signing still yields signatures that verify with the blinding setting turned on.
 * A SHA256withRSA signature is verified by the JDK's default provider, and an X9.31 signature is
 * verified by the provider under test.
 */
package com.rsa.cryptoj.signature;

import static com.rsa.cryptoj.signature.RsaSignatureTest.DATA;
import static com.rsa.cryptoj.signature.RsaSignatureTest.sign;
import static com.rsa.cryptoj.signature.RsaSignatureTest.verify;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Signature;

import org.junit.jupiter.api.Test;

/** Signatures stay valid with blinding turned off. */
class BlindingDisabledTest {

  static {
    // Set in the static initializer so the setting is in place before the test runs; the first
    // assertion confirms FipsSettings read it.
    System.setProperty("com.rsa.cryptoj.disable.blinding", "true");
  }

  @Test
  void signaturesWithoutBlindingVerify() throws Exception {
    assertTrue(FipsSettings.isBlindingDisabledValue());
    final byte[] sig = sign("SHA256withRSA", null, DATA);
    assertTrue(verify(Signature.getInstance("SHA256withRSA"), DATA, sig));
    final Signature x931 = Signature.getInstance("SHA256withX931RSA", RsaSignatureTest.PROVIDER);
    assertTrue(verify(x931, DATA, sign("SHA256withX931RSA", null, DATA)));
  }
}
