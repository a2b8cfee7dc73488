/*
 * Checks that PBES2 parameters interchange with the JDK in both directions. The output of
 * Pbes2Parameters.encodeParams, wrapped as an AlgorithmIdentifier, is read by the JDK's PBES2
 * AlgorithmParameters with the same salt, iteration count and IV. The JDK's own encoding is parsed
 * by Pbes2Parameters into salt, count, IV, key length, KDF name and cipher name.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.AlgorithmParameters;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

class Pbes2ParametersTest {

  /**
   * The strings are 20 and 16 ASCII characters, giving a 20-byte salt and a 16-byte IV, the AES
   * block size.
   */
  private static final byte[] SALT = "twenty bytes of salt".getBytes();
  private static final byte[] IV = "sixteen byte iv.".getBytes();

  @Test
  void jdkReadsEncodedParameters() throws Exception {
    final byte[] der = AsnCodec.encodeDer(
        Pbes2Parameters.encodeParams(SALT, 2048, IV, "PBEWithHmacSHA256AndAES_256"));
    // The DER is decoded as an AlgorithmIdentifier so the OID can be checked apart from the
    // parameters the JDK is given.
    final AlgorithmId id = new AlgorithmId(AsnCodec.decode("AlgorithmIdentifier", der, 0));
    assertSame(PkcsOid.PBES2, id.getOid());

    final AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBES2");
    // init(byte[]) takes the parameters encoding alone, without the outer OID.
    jdk.init(id.getParameters());
    final PBEParameterSpec spec = jdk.getParameterSpec(PBEParameterSpec.class);
    assertArrayEquals(SALT, spec.getSalt());
    assertEquals(2048, spec.getIterationCount());
    assertArrayEquals(IV, ((IvParameterSpec) spec.getParameterSpec()).getIV());
    // Named by the JDK from the PRF and cipher OIDs it read.
    assertEquals("PBEWithHmacSHA256AndAES_256", jdk.toString());
  }

  @Test
  void readsJdkParameters() throws Exception {
    final AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithHmacSHA256AndAES_256");
    jdk.init(new PBEParameterSpec(SALT, 1000, new IvParameterSpec(IV)));

    // Only the parameters encoding is passed, as the JDK produced it for this PBES2 name.
    final Pbes2Parameters params = new Pbes2Parameters(jdk.getEncoded());
    assertArrayEquals(SALT, params.getSalt());
    assertEquals(1000, params.getIterationCount());
    assertArrayEquals(IV, params.getIv());
    // 32 bytes, the AES-256 key size.
    assertEquals(32, params.getKeyLength());
    assertEquals("PBKDF2WithSHA256", params.getPbeAlgorithm());
    assertEquals("AES_256/CBC/PKCS5PADDING", params.getCipherName());
  }
}
