/*
 * Round-trips PKCS #12 PBE parameters. The output of encodeParams, for a salt and an iteration
 * count, is wrapped as DER in an AlgorithmIdentifier that must resolve to the PKCS12_PBE OID and
 * name. Its parameter bytes are then read back to the same salt and count both by the JDK's
 * PBEWithSHA1AndDESede parameters and by Pkcs12Parameters.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.AlgorithmParameters;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;

class Pkcs12ParametersTest {

  @Test
  void jdkReadsEncodedParametersAndTheyDecodeBack() throws Exception {
    final byte[] salt = "twenty bytes of salt".getBytes();
    final byte[] der = AsnCodec.encodeDer(Pkcs12Parameters.encodeParams(salt, 2048));
    final AlgorithmId id = new AlgorithmId(AsnCodec.decode("AlgorithmIdentifier", der, 0));
    assertSame(PkcsOid.PKCS12_PBE, id.getOid());
    assertEquals("PKCS12PBEWithSHA1AndDESede", id.getName());

    // The JDK parameters are initialized from the encoded parameter bytes alone, so these bytes
    // must follow the layout the JDK expects for this scheme.
    final AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithSHA1AndDESede");
    jdk.init(id.getParameters());
    final PBEParameterSpec spec = jdk.getParameterSpec(PBEParameterSpec.class);
    assertArrayEquals(salt, spec.getSalt());
    assertEquals(2048, spec.getIterationCount());

    final Pkcs12Parameters back =
        new Pkcs12Parameters(AsnCodec.decode("pkcs-12PbeParams", id.getParameters(), 0));
    assertArrayEquals(salt, back.getSalt());
    assertEquals(2048, back.getIterationCount());
  }
}
