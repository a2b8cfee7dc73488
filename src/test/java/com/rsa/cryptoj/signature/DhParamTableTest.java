/*
 * Checks the Diffie-Hellman parameters that DhParamTable.buildParams returns for a prime size,
 * built through the module's KeyBuilder. It expects the standard FFDHE groups from 2048 to 8192
 * bits with generator 2 and q = (p-1)/2, and a stored 1024-bit group with a 160-bit q. It also
 * expects a 512-bit safe prime with no q, and null for other sizes. isValidSafePrime is checked
 * against known safe primes and small hand-picked numbers.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.KeyBuilder;

import java.math.BigInteger;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;
import org.junit.jupiter.api.Test;

class DhParamTableTest {

  private static final BigInteger TWO = BigInteger.valueOf(2);

  private final KeyBuilder builder =
      FipsModule.getModuleConfig().getCryptoModule().getKeyBuilder();

  /**
   * For a safe prime p = 2q + 1 this gives q; for example p = 23 gives 11.
   */
  private static BigInteger half(BigInteger p) {
    return p.subtract(BigInteger.ONE).divide(TWO);
  }

  @Test
  void givesTheFfdheGroupsFrom2048To8192() {
    DHParameters[] rfc7919 = { DHStandardGroups.rfc7919_ffdhe2048,
        DHStandardGroups.rfc7919_ffdhe3072, DHStandardGroups.rfc7919_ffdhe4096,
        DHStandardGroups.rfc7919_ffdhe6144, DHStandardGroups.rfc7919_ffdhe8192 };
    for (DHParameters expected : rfc7919) {
      // The size passed in is the bit length of the expected prime, so each group is looked up by
      // its own size.
      DHParams params = DhParamTable.buildParams(builder, expected.getP().bitLength());
      BigInteger p = new BigInteger(1, params.getP());
      assertEquals(expected.getP(), p);
      assertEquals(TWO, new BigInteger(1, params.getG()));
      // Each FFDHE q is (p-1)/2, the full safe-prime subgroup.
      assertEquals(half(p), new BigInteger(1, params.getQ()));
      // Zero for these groups, while the 1024-bit group below gives 160, the bit length of its q.
      assertEquals(0, params.getMaxExponentLength());
    }
  }

  @Test
  void givesTheStoredSmallGroupsAndNothingForOtherSizes() {
    DHParams rfc5114 = DhParamTable.buildParams(builder, 1024);
    BigInteger p = new BigInteger(1, rfc5114.getP());
    BigInteger q = new BigInteger(1, rfc5114.getQ());
    assertTrue(p.toString(16).startsWith("b10b8f96a080e01d"));
    assertEquals(160, q.bitLength());
    // g^q mod p equal to 1 means the generator lies in the subgroup of order q.
    assertEquals(BigInteger.ONE, new BigInteger(1, rfc5114.getG()).modPow(q, p));
    assertEquals(160, rfc5114.getMaxExponentLength());

    DHParams small = DhParamTable.buildParams(builder, 512);
    BigInteger p512 = new BigInteger(1, small.getP());
    assertEquals(512, p512.bitLength());
    // Both p and (p-1)/2 pass a probable-prime test at certainty 64, so p is a safe prime, yet the
    // entry carries no q.
    assertTrue(p512.isProbablePrime(64) && half(p512).isProbablePrime(64));
    assertArrayEquals(new byte[] { 2 }, small.getG());
    assertNull(small.getQ());

    // Sizes with no entry, such as 768 and 1536, give null.
    assertNull(DhParamTable.buildParams(builder, 768));
    assertNull(DhParamTable.buildParams(builder, 1536));
  }

  @Test
  void acceptsOnlyKnownSafePrimePairs() {
    BigInteger modp = DHStandardGroups.rfc3526_3072.getP();
    BigInteger ffdhe = DHStandardGroups.rfc7919_ffdhe4096.getP();
    assertTrue(DhParamTable.isValidSafePrime(modp, half(modp), TWO));
    assertTrue(DhParamTable.isValidSafePrime(ffdhe, half(ffdhe), TWO));
    // A q off by two from (p-1)/2 is refused.
    assertFalse(DhParamTable.isValidSafePrime(ffdhe, half(ffdhe).add(TWO), TWO));
    // 23 = 2·11 + 1, and 2^11 mod 23 = 1 since 2048 = 89·23 + 1, so the pair passes with generator
    // 2. With generator 5 it is refused, and 5^11 mod 23 is 22, not 1.
    assertTrue(DhParamTable.isValidSafePrime(BigInteger.valueOf(23), BigInteger.valueOf(11), TWO));
    assertFalse(DhParamTable.isValidSafePrime(BigInteger.valueOf(23), BigInteger.valueOf(11),
        BigInteger.valueOf(5)));
    // q = 7 is refused because 2·7 + 1 is 15, not 23.
    assertFalse(DhParamTable.isValidSafePrime(BigInteger.valueOf(23), BigInteger.valueOf(7), TWO));
  }
}
