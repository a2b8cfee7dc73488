/*
 * Holds an X.509 certificate for a store, with an alias, an optional key identifier and a creation
 * time taken when the entry is constructed. A used flag starts false and can only be set, through
 * markUsed.
 */
package com.rsa.cryptoj.signature;

import java.security.cert.X509Certificate;
import java.util.Date;

class CertificateEntry implements StoreEntry {

  private final X509Certificate certificate;
  private String alias;
  private KeyIdentifier keyIdentifier;
  private boolean used;
  private final Date creationDate;

  CertificateEntry(final X509Certificate certificate, final String alias,
      final byte[] keyIdentifier) {
    this.certificate = certificate;
    this.alias = alias;
    // A null identifier leaves keyIdentifier null; otherwise the array is wrapped by reference,
    // not copied.
    if (keyIdentifier != null) {
      this.keyIdentifier = new KeyIdentifier(keyIdentifier);
    }
    this.creationDate = new Date();
  }

  @Override
  public Date getCreationDate() {
    // Returns a clone so callers cannot alter the stored creation time.
    return (Date) creationDate.clone();
  }

  @Override
  public KeyIdentifier getKeyIdentifier() {
    return keyIdentifier;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  X509Certificate getCertificate() {
    return certificate;
  }

  boolean isUsed() {
    return used;
  }

  void markUsed() {
    used = true;
  }

}
