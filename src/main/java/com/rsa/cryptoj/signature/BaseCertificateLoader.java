package com.rsa.cryptoj.signature;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Reads the bytes of a certificate that a key store keeps encrypted.
 */
abstract class BaseCertificateLoader {

  /**
   * The content of an EncryptedData entry, decrypted with the password as PKCS12KeyStore
   * decrypts its encrypted safes; null without a password.
   */
  byte[] extractCertBytes(final char[] password, final CryptoProvider provider,
      final AsnValue entry) throws IOException {
    if (password == null) {
      return null;
    }
    try {
      return new PKCS12KeyStore(provider, provider.getCryptoServices())
          .decryptEncryptedData(AsnCodec.encodeDer(entry), password);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
