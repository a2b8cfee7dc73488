package com.rsa.cryptoj.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * What the key store tests share: openssl.p12 (key "key1", an EC key with a chain of two
 * certificates, written by openssl pkcs12 -export), other.der (a certificate of its own) and the
 * stores' round trips.
 */
final class KeyStores {

  static final char[] PASSWORD = "changeit".toCharArray();
  static final CryptoProvider PROVIDER = new CryptoProvider();

  private KeyStores() {
  }

  static InputStream openssl() {
    return KeyStores.class.getResourceAsStream("openssl.p12");
  }

  /** openssl.p12's key entry, read by the JDK. */
  static KeyStore.PrivateKeyEntry opensslEntry() throws Exception {
    final KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
    jdk.load(openssl(), PASSWORD);
    return (KeyStore.PrivateKeyEntry) jdk.getEntry("key1",
        new KeyStore.PasswordProtection(PASSWORD));
  }

  static Certificate other() throws Exception {
    return CertificateFactory.getInstance("X.509")
        .generateCertificate(KeyStores.class.getResourceAsStream("other.der"));
  }

  /** Our store: empty for null, else loaded from the bytes. */
  static KeyStore ours(final byte[] bytes) throws Exception {
    return load(KeyStore.getInstance("PKCS12", PROVIDER), bytes);
  }

  static KeyStore load(final KeyStore store, final byte[] bytes) throws Exception {
    store.load(bytes == null ? null : new ByteArrayInputStream(bytes), PASSWORD);
    return store;
  }

  /** The store with key1 (openssl.p12's key and chain) and the certificate entry "other". */
  static KeyStore fill(final KeyStore store) throws Exception {
    final KeyStore.PrivateKeyEntry entry = opensslEntry();
    store.setKeyEntry("key1", entry.getPrivateKey(), PASSWORD, entry.getCertificateChain());
    store.setCertificateEntry("other", other());
    return store;
  }

  static byte[] store(final KeyStore store) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, PASSWORD);
    return out.toByteArray();
  }

  /** The store holds key1 with openssl.p12's key (same encoding) and chain. */
  static void assertKey1(final KeyStore store) throws Exception {
    final KeyStore.PrivateKeyEntry entry = opensslEntry();
    assertArrayEquals(entry.getPrivateKey().getEncoded(),
        store.getKey("key1", PASSWORD).getEncoded());
    assertArrayEquals(entry.getCertificateChain(), store.getCertificateChain("key1"));
  }

  /** The EncryptedPrivateKeyInfo of key that the JDK makes under the PBE algorithm. */
  static byte[] jdkEncrypted(final String algorithm, final byte[] key, final char[] password)
      throws Exception {
    final Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.ENCRYPT_MODE,
        SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
        new PBEParameterSpec(new byte[20], 2048));
    // EncryptedPrivateKeyInfo knows PBES2 parameters only under the name PBES2.
    final AlgorithmParameters params =
        AlgorithmParameters.getInstance(algorithm.contains("AES") ? "PBES2" : algorithm);
    params.init(cipher.getParameters().getEncoded());
    return new EncryptedPrivateKeyInfo(params, cipher.doFinal(key)).getEncoded();
  }

  /** A password, not the key's, under which the key's decryption still passes the padding check. */
  static char[] paddingPassword(final byte[] encryptedKeyInfo) throws Exception {
    final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encryptedKeyInfo);
    final Cipher cipher = Cipher.getInstance(info.getAlgName());
    for (int i = 0; ; i++) {
      final char[] password = ("password " + i).toCharArray();
      cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(info.getAlgName())
          .generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
      try {
        cipher.doFinal(info.getEncryptedData());
        return password;
      } catch (BadPaddingException e) {
        // the next password
      }
    }
  }
}
