/*
 * Drives the provider's TlsRsaPremasterSecret, TlsMasterSecret and TlsPrf generators through
 * KeyGenerator, using the JDK's internal TLS parameter specs. Premaster secrets are checked for
 * length, version bytes, randomness, and use of a supplied secret. Master secrets and PRF output
 * must equal SunJCE's for SSL 3.0, TLS 1.0 and TLS 1.2 with SHA-256 and SHA-384, including the
 * extended-master-secret form. Wrong specs, a missing init and a later TlsSpecMarker init must
 * each make the generator throw.
 */
package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import sun.security.internal.spec.TlsMasterSecretParameterSpec;
import sun.security.internal.spec.TlsPrfParameterSpec;
import sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

/** The TLS generators through the provider, checked against the JDK's own (SunJCE). */
class TlsKeyGeneratorsTest {

  private static final Provider OURS = new CryptoProvider();
  /**
   * SunJCE serves as the reference, under its own algorithm names: SunTlsMasterSecret,
   * SunTls12MasterSecret, SunTlsPrf and SunTls12Prf.
   */
  private static final Provider SUN = Security.getProvider("SunJCE");

  private static byte[] key(final String name, final Provider provider,
      final AlgorithmParameterSpec spec) throws Exception {
    final KeyGenerator generator = KeyGenerator.getInstance(name, provider);
    generator.init(spec);
    return generator.generateKey().getEncoded();
  }

  /**
   * Deterministic filler: byte i is start + 31 * i truncated to 8 bits. For example, bytes(3, 9)
   * gives 9, 40, 71.
   */
  private static byte[] bytes(final int length, final int start) {
    final byte[] b = new byte[length];
    for (int i = 0; i < length; i++) {
      b[i] = (byte) (start + 31 * i);
    }
    return b;
  }

  @Test
  void premasterSecret() throws Exception {
    // 0x0303 is TLS 1.2 for both the client and the server version, so the 48-byte secret must
    // begin with the bytes 3, 3.
    final AlgorithmParameterSpec spec = new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303);
    final byte[] first = key("TlsRsaPremasterSecret", OURS, spec);
    assertEquals(48, first.length);
    assertArrayEquals(new byte[] {3, 3}, Arrays.copyOf(first, 2));
    // Without a supplied secret, each call draws fresh random bytes, so two keys differ.
    assertFalse(Arrays.equals(first, key("TlsRsaPremasterSecret", OURS, spec)));

    // With an encoded secret supplied, the output is that secret with its first two bytes
    // overwritten by the version 3, 3.
    final byte[] expected = bytes(48, 9);
    expected[0] = 3;
    expected[1] = 3;
    assertArrayEquals(expected, key("TlsRsaPremasterSecret", OURS,
        new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303, bytes(48, 9))));

    final KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", OURS);
    // Generating before init, initializing by key size, and passing a PRF spec to the premaster
    // generator must each throw.
    assertThrows(IllegalStateException.class, generator::generateKey);
    assertThrows(InvalidParameterException.class, () -> generator.init(384));
    assertThrows(InvalidAlgorithmParameterException.class, () -> generator.init(
        new TlsPrfParameterSpec(null, "label", new byte[1], 12, null, 0, 0)));
  }

  @Test
  void masterSecretMatchesSunJce() throws Exception {
    final SecretKey premaster = new SecretKeySpec(bytes(48, 1), "TlsRsaPremasterSecret");
    final byte[] client = bytes(32, 2);
    final byte[] server = bytes(32, 3);
    // SSL 3.0, TLS 1.0, TLS 1.2 with SHA-256 and with SHA-384 PRFs, and an extended master secret
    // over a 32-byte session hash.
    final TlsMasterSecretParameterSpec[] specs = {
        new TlsMasterSecretParameterSpec(premaster, 3, 0, client, server, null, 0, 0),
        new TlsMasterSecretParameterSpec(premaster, 3, 1, client, server, null, 0, 0),
        new TlsMasterSecretParameterSpec(premaster, 3, 3, client, server, "SHA-256", 32, 64),
        new TlsMasterSecretParameterSpec(premaster, 3, 3, client, server, "SHA-384", 48, 128),
        new TlsMasterSecretParameterSpec(premaster, 3, 3, bytes(32, 4), "SHA-256", 32, 64)};
    for (TlsMasterSecretParameterSpec spec : specs) {
      // Minor version 3 (TLS 1.2) needs SunJCE's TLS 1.2 generator; minors 0 and 1 (SSL 3.0, TLS
      // 1.0) use the older one.
      final String sun = spec.getMinorVersion() == 3 ? "SunTls12MasterSecret" : "SunTlsMasterSecret";
      assertArrayEquals(key(sun, SUN, spec), key("TlsMasterSecret", OURS, spec));
    }

    // Same bytes but a format other than RAW, which the master-secret generator must refuse at
    // init.
    final SecretKey notRaw = new SecretKeySpec(bytes(48, 1), "TlsRsaPremasterSecret") {
      @Override
      public String getFormat() {
        return "X.509";
      }
    };
    final KeyGenerator generator = KeyGenerator.getInstance("TlsMasterSecret", OURS);
    assertThrows(InvalidAlgorithmParameterException.class, () -> generator.init(
        new TlsMasterSecretParameterSpec(notRaw, 3, 3, client, server, "SHA-256", 32, 64)));
    // TLS 1.2 without a PRF hash names no KDF the module knows
    generator.init(new TlsMasterSecretParameterSpec(premaster, 3, 3, client, server, null, 0, 0));
    assertThrows(IllegalStateException.class, generator::generateKey);
  }

  /**
   * An odd, longer-than-a-block secret and an output that is no multiple of a digest; TLS 1.0 specs
   * name no hash or "NONE", TLS 1.2 specs the PRF hash.
   */
  @Test
  void prfMatchesSunJce() throws Exception {
    // The null secret must also give SunJCE's output; 100 is the number of output bytes requested.
    for (SecretKey secret : new SecretKey[] {new SecretKeySpec(bytes(129, 5), "Tls"), null}) {
      final AlgorithmParameterSpec spec =
          new TlsPrfParameterSpec(secret, "key expansion", bytes(64, 6), 100, null, 0, 0);
      assertArrayEquals(key("SunTlsPrf", SUN, spec), key("TlsPrf", OURS, spec));
    }
    final SecretKey secret = new SecretKeySpec(bytes(48, 5), "Tls");
    final AlgorithmParameterSpec none =
        new TlsPrfParameterSpec(secret, "client finished", bytes(32, 6), 12, "NONE", 0, 0);
    assertArrayEquals(key("SunTlsPrf", SUN, none), key("TlsPrf", OURS, none));
    // Each row holds a PRF hash name, its output length and its block size, in bytes.
    for (Object[] hash : new Object[][] {{"SHA-256", 32, 64}, {"SHA-384", 48, 128}}) {
      final AlgorithmParameterSpec spec = new TlsPrfParameterSpec(secret, "client finished",
          bytes(32, 6), 12, (String) hash[0], (Integer) hash[1], (Integer) hash[2]);
      assertArrayEquals(key("SunTls12Prf", SUN, spec), key("TlsPrf", OURS, spec));
    }
  }

  /** A marker spec drops the spec of an earlier init, so the generators make nothing from it. */
  @Test
  void markerSpecDropsTheEarlierSpec() throws Exception {
    final SecretKey premaster = new SecretKeySpec(bytes(48, 1), "TlsRsaPremasterSecret");
    final String[] names = {"TlsRsaPremasterSecret", "TlsMasterSecret", "TlsPrf"};
    final AlgorithmParameterSpec[] specs = {new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303),
        new TlsMasterSecretParameterSpec(premaster, 3, 1, bytes(32, 2), bytes(32, 3), null, 0, 0),
        new TlsPrfParameterSpec(premaster, "key expansion", bytes(64, 6), 12, null, 0, 0)};
    for (int i = 0; i < names.length; i++) {
      final KeyGenerator generator = KeyGenerator.getInstance(names[i], OURS);
      generator.init(specs[i]);
      // Each generator first gets a valid spec, so the failure that follows can only come from the
      // marker init.
      generator.init(new TlsSpecMarker() { });
      assertThrows(IllegalStateException.class, generator::generateKey, names[i]);
    }
  }
}
