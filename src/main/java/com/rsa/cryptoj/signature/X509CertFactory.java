/*
 * Hands every certificate and CRL request to the JDK's X.509 CertificateFactory, which is fetched
 * once when the object is built. Parsing and its errors come from that factory, so this class only
 * forwards the stream and the results.
 */
package com.rsa.cryptoj.signature;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;
import java.util.List;

/**
 * The JDK's X.509 certificate factory.
 */
final class X509CertFactory extends CertificateFactorySpi {

  private final CertificateFactory factory;

  X509CertFactory(final CryptoProvider provider, final List<CryptoService> services) {
    try {
      // Done once at construction, so each later call reuses the same JDK factory.
      factory = CertificateFactory.getInstance("X.509");
    } catch (CertificateException e) {
      // A missing X.509 factory makes construction fail, instead of leaving a null factory for the
      // engine methods.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Certificate engineGenerateCertificate(final InputStream in) throws CertificateException {
    // The JDK factory decides how much of the stream to read and which exception to throw.
    return factory.generateCertificate(in);
  }

  @Override
  public Collection<? extends Certificate> engineGenerateCertificates(final InputStream in)
      throws CertificateException {
    return factory.generateCertificates(in);
  }

  @Override
  public CRL engineGenerateCRL(final InputStream in) throws CRLException {
    return factory.generateCRL(in);
  }

  @Override
  public Collection<? extends CRL> engineGenerateCRLs(final InputStream in) throws CRLException {
    // Gives back the collection exactly as the JDK factory returns it.
    return factory.generateCRLs(in);
  }
}
