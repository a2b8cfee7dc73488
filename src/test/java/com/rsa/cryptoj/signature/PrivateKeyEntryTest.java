/*
 * Tests two behaviours of PrivateKeyEntry. configureFromKeyInfo picks the parameter class from the
 * algorithm OID: Pbes2Parameters for PBES2 and Pkcs12Parameters for the PKCS #12 scheme the JDK
 * writes. It rejects a PBES2 identifier that has no parameters. getCreationDate reads a key
 * identifier of the form "Time <millis>" and otherwise falls back to the current time.
 */
package com.rsa.cryptoj.signature;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmParameters;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

class PrivateKeyEntryTest {

  private static final byte[] SALT = "twenty bytes of salt".getBytes();

  @Test
  void takesPbeParametersByOid() throws Exception {
    // One entry with an 8-byte array and no key identifier is configured three times; getKeyParams
    // reflects the latest call each time.
    final PrivateKeyEntry entry = new PrivateKeyEntry("a", new byte[8], (byte[]) null);
    final AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBEWithHmacSHA256AndAES_256");
    pbes2.init(new PBEParameterSpec(SALT, 1000, new IvParameterSpec(new byte[16])));
    entry.configureFromKeyInfo(new AlgorithmId(AsnCodec.encode("AlgorithmIdentifier",
        new Object[] {PkcsOid.PBES2.toAsn(), pbes2.getEncoded()})));
    assertEquals(1000, ((Pbes2Parameters) entry.getKeyParams()).getIterationCount());

    // The JDK writes the PKCS #12 scheme's OID and parameters.
    final AlgorithmParameters pkcs12 = AlgorithmParameters.getInstance("PBEWithSHA1AndDESede");
    pkcs12.init(new PBEParameterSpec(SALT, 2000));
    final byte[] keyInfo = new EncryptedPrivateKeyInfo(pkcs12, new byte[8]).getEncoded();
    entry.configureFromKeyInfo(new AlgorithmId(
        AsnCodec.decode("EncryptedPrivateKeyInfo", keyInfo, 0).get("encryptionAlgorithm")));
    assertSame(PkcsOid.PKCS12_PBE, entry.getAlgorithm());
    assertEquals(2000, ((Pkcs12Parameters) entry.getKeyParams()).getIterationCount());

    final AlgorithmId bare = new AlgorithmId(AsnCodec.encode("AlgorithmIdentifier",
        new Object[] {PkcsOid.PBES2.toAsn(), null}));
    // A PBES2 identifier whose parameters field is null must be rejected with AsnException.
    assertThrows(AsnException.class, () -> entry.configureFromKeyInfo(bare));
  }

  @Test
  void creationDateComesFromTheKeyIdentifier() {
    assertEquals(1000, dateOf("Time 1000"));
    // Neither of these gives a date: "Time x" has no number, and "key 1000" lacks the Time prefix.
    // So each date must fall between the clock readings taken before and after.
    for (final String other : new String[] {"Time x", "key 1000"}) {
      final long before = System.currentTimeMillis();
      final long date = dateOf(other);
      assertTrue(before <= date && date <= System.currentTimeMillis());
    }
    // The key store drops keys without an identifier.
    assertNull(new PrivateKeyEntry("a", new byte[8], (byte[]) null).getKeyIdentifier());
  }

  /**
   * Builds an entry whose key identifier is the string's UTF-8 bytes and returns its creation date
   * in milliseconds.
   */
  private static long dateOf(final String keyIdentifier) {
    return new PrivateKeyEntry("a", new byte[8], keyIdentifier.getBytes(UTF_8))
        .getCreationDate().getTime();
  }
}
