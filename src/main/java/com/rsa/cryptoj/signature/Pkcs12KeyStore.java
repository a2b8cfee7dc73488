/*
 * Defers decryption. Loading from a stream parses PKCS#12 data through the superclass, but the two
 * overridden hooks set each encrypted safe's bytes and the certificate collector aside instead of
 * processing them. A later engineLoad(null, password) decrypts the kept safes with that password,
 * reads their contents and only then attaches certificates. Each overridden accessor and mutator
 * here calls checkDecrypted first and throws IllegalStateException until that has happened. All
 * public methods are synchronized, so the flags and kept data share one lock.
 */
package com.rsa.cryptoj.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * A PKCS12 key store that keeps encrypted contents aside when loading from a stream and decrypts
 * them only on a following load(null, password) call.
 */
public class Pkcs12KeyStore extends PKCS12KeyStore {

  /**
   * Raw list of byte[] holding each encrypted safe in read order; readEncryptedSafeContents adds
   * to it and reset empties it.
   */
  private final List encryptedSafes = new ArrayList();
  private CertificateCollector pendingCollector;
  /**
   * True after a stream was parsed or an empty store was initialised.
   */
  private boolean loaded;
  /**
   * True once contents are usable; a fresh stream load always clears it.
   */
  private boolean decrypted;

  public Pkcs12KeyStore(final CryptoProvider provider, final List<CryptoService> services) {
    super(provider, services);
  }

  @Override
  public synchronized Enumeration engineAliases() {
    checkDecrypted();
    return super.engineAliases();
  }

  @Override
  public synchronized boolean engineContainsAlias(final String alias) {
    checkDecrypted();
    return super.engineContainsAlias(alias);
  }

  @Override
  public synchronized void engineDeleteEntry(final String alias) throws KeyStoreException {
    checkDecrypted();
    super.engineDeleteEntry(alias);
  }

  @Override
  public synchronized Certificate engineGetCertificate(final String alias) {
    checkDecrypted();
    return super.engineGetCertificate(alias);
  }

  @Override
  public synchronized String engineGetCertificateAlias(final Certificate cert) {
    checkDecrypted();
    return super.engineGetCertificateAlias(cert);
  }

  @Override
  public synchronized Certificate[] engineGetCertificateChain(final String alias) {
    checkDecrypted();
    return super.engineGetCertificateChain(alias);
  }

  @Override
  public synchronized Date engineGetCreationDate(final String alias) {
    checkDecrypted();
    return super.engineGetCreationDate(alias);
  }

  @Override
  public synchronized Key engineGetKey(final String alias, final char[] password)
      throws NoSuchAlgorithmException, UnrecoverableKeyException {
    checkDecrypted();
    return super.engineGetKey(alias, password);
  }

  @Override
  public synchronized boolean engineIsCertificateEntry(final String alias) {
    checkDecrypted();
    return super.engineIsCertificateEntry(alias);
  }

  @Override
  public synchronized boolean engineIsKeyEntry(final String alias) {
    checkDecrypted();
    return super.engineIsKeyEntry(alias);
  }

  @Override
  public synchronized void engineSetCertificateEntry(final String alias, final Certificate cert)
      throws KeyStoreException {
    checkDecrypted();
    super.engineSetCertificateEntry(alias, cert);
  }

  @Override
  public synchronized void engineSetKeyEntry(final String alias, final byte[] key,
      final Certificate[] chain) throws KeyStoreException {
    checkDecrypted();
    super.engineSetKeyEntry(alias, key, chain);
  }

  @Override
  public synchronized void engineSetKeyEntry(final String alias, final Key key,
      final char[] password, final Certificate[] chain) throws KeyStoreException {
    checkDecrypted();
    super.engineSetKeyEntry(alias, key, password, chain);
  }

  @Override
  public synchronized int engineSize() {
    checkDecrypted();
    return super.engineSize();
  }

  @Override
  public synchronized void engineStore(final OutputStream stream, final char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    checkDecrypted();
    super.engineStore(stream, password);
  }

  private void checkDecrypted() {
    if (!this.decrypted) {
      throw new IllegalStateException(
          "PKCS12 key store contents have not been decrypted. A load(null, password) call is required.");
    }
  }

  @Override
  public synchronized void engineLoad(final InputStream stream, final char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    // There are four cases. A stream resets state and parses it, which leaves decrypted false even
    // if the data held no encrypted safes. A null stream after a stream load decrypts the kept
    // safes. A null stream after decryption passes straight to the superclass. A null stream
    // before any load initialises through the superclass and sets both flags, so an empty store is
    // usable at once.
    if (stream != null) {
      // Resetting first keeps safes and the collector from an earlier stream out of the new load;
      // if parsing throws, loaded stays false.
      this.reset();
      super.engineLoad(stream, password);
      this.loaded = true;
    } else if (this.loaded && !this.decrypted) {
      this.decryptSafes(password);
      this.decrypted = true;
    } else if (this.loaded && this.decrypted) {
      super.engineLoad(null, password);
    } else if (!this.loaded && !this.decrypted) {
      super.engineLoad(null, password);
      this.loaded = true;
      this.decrypted = true;
    }

  }

  private void reset() {
    this.loaded = false;
    this.decrypted = false;
    this.pendingCollector = null;
    this.encryptedSafes.clear();
  }

  @Override
  protected void readEncryptedSafeContents(final byte[] dataBytes, final char[] password,
      final CertificateCollector collector) {
    // The password given with the stream is not used here; decryption later uses the one passed to
    // load(null, password).
    this.encryptedSafes.add(dataBytes);
  }

  /**
   * Deferred: the superclass version runs from decryptSafes once all the contents are read.
   */
  @Override
  protected void attachCertificates(final CertificateCollector collector) {
    // The collector must stay pending until decryptSafes has added the decrypted contents to it.
    this.pendingCollector = collector;
  }

  /**
   * Each kept safe is decrypted and read into the same pending collector in stored order.
   * Certificates are attached only after all of them succeed, and an exception partway leaves
   * decrypted false.
   */
  private void decryptSafes(final char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    for (byte[] dataBytes : (List<byte[]>) this.encryptedSafes) {
      readSafeContents(decryptEncryptedData(dataBytes, password), this.pendingCollector, password,
          true);
    }
    this.decrypted = true;
    super.attachCertificates(this.pendingCollector);
    this.pendingCollector = null;
  }

}
