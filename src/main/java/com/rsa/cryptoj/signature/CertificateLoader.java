/*
 * Turns one stored ASN.1 entry into an X509Certificate through an X509CertFactory built from the
 * given provider and services. There are two shared loaders. The plain loader reads the entry's
 * primitive content as certificate bytes and ignores the password. The encrypted loader first gets
 * the bytes from extractCertBytes using the password, and it returns null when none come back.
 */
package com.rsa.cryptoj.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public abstract class CertificateLoader extends BaseCertificateLoader {

  static final CertificateLoader RAW_CERT_LOADER = new PlainLoader();
  static final CertificateLoader ENCRYPTED_CERT_LOADER = new EncryptedLoader();

  abstract X509Certificate load(AsnValue entry, char[] password, CryptoProvider provider,
      List<CryptoService> services) throws CertificateException, IOException;

  private static class PlainLoader extends CertificateLoader {

    @Override
    X509Certificate load(final AsnValue entry, final char[] password, final CryptoProvider provider,
        final List<CryptoService> services)
        throws CertificateException, IOException {
      X509CertFactory certFactory = new X509CertFactory(provider, services);
      // The entry must be an AsnPrimitive; any other value fails the cast with ClassCastException.
      return (X509Certificate) certFactory
          .engineGenerateCertificate(new ByteArrayInputStream(((AsnPrimitive) entry).getContent()));
    }
  }

  private static class EncryptedLoader extends CertificateLoader {

    @Override
    X509Certificate load(final AsnValue entry, final char[] password, final CryptoProvider provider,
        final List<CryptoService> services)
        throws CertificateException, IOException {
      X509CertFactory certFactory = new X509CertFactory(provider, services);
      byte[] certBytes = extractCertBytes(password, provider, entry);
      // Missing bytes give null rather than an exception, so callers of the encrypted loader must
      // check the result.
      if (certBytes != null) {
        return (X509Certificate) certFactory
            .engineGenerateCertificate(new ByteArrayInputStream(certBytes));
      }
      return null;
    }
  }
}
