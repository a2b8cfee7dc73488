/*
 * Implements a PKCS #12 key store that keeps private-key and trusted-certificate entries in
 * memory, keyed by lowercased alias. Private keys are always held encrypted, under PBES2 or PKCS
 * #12 PBE as FipsModule configures, and are decrypted only when engineGetKey is called with a
 * password. engineLoad walks PFX, then AuthenticatedSafe, then each ContentInfo, SafeContents and
 * SafeBag, re-encrypting keys as it goes. It collects certificates in a CertificateCollector,
 * links them into key chains, and only then checks the MAC. engineStore goes the other way:
 * shrouded key bags go in a plain Data safe, all certificates go in one EncryptedData safe, and a
 * MAC covers the AuthenticatedSafe bytes. The public engine methods are synchronized on the
 * instance, which also guards the newDate counters.
 */
package com.rsa.cryptoj.signature;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PKCS12KeyStore extends KeyStoreSpi
{
    private static final String ADD_KEY_ERROR_MSG = "Error adding key to KeyStore ";
    
    private static final String DECRYPT_KEY_ERROR_MSG = "Could not decrypt key: ";
    
    private static final String HMAC_PKCS12_PBE_ALG = "HmacPKCS12PBE";
    
    private static final String PKCS12_PBE_ALG = "PKCS12PBE";
    
    private static final String PKCS12_PBE_PARAMS_TYPE = "pkcs-12PbeParams";
    
    private static final String INVALID_PASSWORD_MSG = "Invalid password.";
    
    private static final String PASSWORD_REQUIRED_MSG = "Password required.";
    
    private static final String PKCS12_DECODE_ERROR_MSG = "Error decoding PKCS 12 input.";
    
    private static final String PUBLIC_KEY_PROTECTION_MSG = "Key store does not support public-key protection of data.";
    
    private static final String LOAD_KEY_ERROR_MSG = "Error loading key into keystore.";
    
    private static final String DES_EDE_ALG = "DES_EDE";
    
    private static final String AES128_ALG = "AES128";
    
    private static final String AES_128_ALG = "AES_128";
    
    private static final String AES192_ALG = "AES192";
    
    private static final String AES_192_ALG = "AES_192";
    
    private static final String ENCRYPTED_DATA_TYPE = "EncryptedData";
    
    private static final String CONTENT_INFO_TYPE = "ContentInfo";
    
    private static final String PKCS12_ATTRIBUTE_TYPE = "PKCS12Attribute";
    
    private static final String PFX_TYPE = "PFX";
    
    private static final String MAC_DATA_TYPE = "macData";
    
    private static final String MAC_FIELD = "mac";
    
    private static final String NONE_ALG = "NONE";
    
    private static final String CONTENT_FIELD = "content";
    
    private static final String CONTENT_TYPE_FIELD = "contentType";
    
    private static final String ENCRYPTED_CONTENT_FIELD = "encryptedContent";
    
    private static final String SAFE_CONTENTS_TYPE = "SafeContents";
    
    /**
     * Written as the PFX version by engineStore; engineLoad rejects any other version with an
     * IOException before reading anything else.
     */
    private static final int PFX_VERSION = 3;
    
    /**
     * Length in bytes of every salt made by newSalt, whether for a key entry, the certificate safe
     * or the MAC.
     */
    private static final int SALT_LENGTH = 20;
    
    private static final int SHORT_SALT_LENGTH = 8;
    
    private static final String DECRYPT_DATA_ERROR_MSG = "Could not decrypt data.";
    
    /**
     * Every alias lookup, insertion and removal in EntryMap goes through this, so "MyKey" and
     * "mykey" name the same entry. String.toLowerCase() uses the default locale, and a null alias
     * throws NullPointerException here. A subclass can override it to change alias matching for
     * the whole store.
     */
    protected String normalizeAlias(String alias)
    {
        return alias.toLowerCase();
    }
    
    /**
     * Maps each normalized alias to a PrivateKeyEntry or a CertificateEntry. The engine methods
     * read and write it while holding the instance lock.
     */
    private final EntryMap entries;
    
    /**
     * Static, so the aliases made up for bags without a friendly name ("0", "1", "2" and so on)
     * are unique across every instance in the JVM, not just within one store.
     */
    private static final AtomicInteger aliasCounter = new AtomicInteger();
    
    /**
     * Passed, with providers, to every ServiceLookup and RandomFactory call, so ciphers, MACs, key
     * factories and random bytes all come from this context.
     */
    private final CryptoProvider context;
    
    private final List<CryptoService> providers;
    
    private final X509CertFactory certFactory;
    
    /**
     * Last creation date handed out by newDate after the clock moved; null until the first call.
     */
    private Date lastDate;
    
    /**
     * Milliseconds newDate adds to separate dates requested within one clock millisecond; set back
     * to 1 once the clock moves past the last date.
     */
    private long dateOffset = 1L;
    
    private static final int ENCRYPT_MODE = 1;
    
    /**
     * Iteration count verifyMac uses when MacData carries no iterations field.
     */
    private static final int DEFAULT_ITERATIONS = 1;
    
    private static final int ZERO_OFFSET = 0;
    
    /**
     * Starts with no entries; engineLoad or the set methods fill it. The certificate factory
     * shares the same context and providers, so certificate parsing uses the same services as the
     * cryptography.
     */
    public PKCS12KeyStore(CryptoProvider context, List<CryptoService> providers)
    {
        entries = new EntryMap();
        this.context = context;
        this.providers = providers;
        certFactory = new X509CertFactory(context, providers);
    }
    
    /**
     * Enumerates a Hashtable copy of the entries, so later changes to the store do not disturb an
     * enumeration in progress. The aliases come back normalized and in no set order.
     */
    @Override
    public synchronized Enumeration engineAliases()
    {
        return new Hashtable(entries).keys();
    }
    
    /**
     * The alias is normalized before lookup, so any letter case of a stored alias matches.
     */
    @Override
    public synchronized boolean engineContainsAlias(final String alias)
    {
        return entries.getEntry(alias) != null;
    }
    
    /**
     * Removing an alias that is not present does nothing and throws nothing.
     */
    @Override
    public synchronized void engineDeleteEntry(final String alias) throws KeyStoreException
    {
        entries.removeEntry(alias);
    }
    
    /**
     * For a key entry this gives the entry's own certificate rather than its whole chain; null
     * when the alias is unknown.
     */
    @Override
    public synchronized Certificate engineGetCertificate(final String alias)
    {
        final StoreEntry entry = entries.getEntry(alias);
        if (entry == null)
        {
            return null;
        }
        if (entry instanceof PrivateKeyEntry)
        {
            return ((PrivateKeyEntry)entry).getCertificate();
        }
        return ((CertificateEntry)entry).getCertificate();
    }
    
    /**
     * Linear scan in map order that returns the first entry whose certificate equals cert. For a
     * key entry only its own certificate is compared, not the rest of its chain. The entry's own
     * alias is returned, not the map key.
     */
    @Override
    public synchronized String engineGetCertificateAlias(final Certificate cert)
    {
        if (cert == null)
        {
            return null;
        }
        for (final Object currAlias : entries.keySet())
        {
            final StoreEntry e = (StoreEntry)entries.get(currAlias);
            Certificate currCert = null;
            if (e instanceof PrivateKeyEntry)
            {
                currCert = ((PrivateKeyEntry)e).getCertificate();
            }
            else if (e instanceof CertificateEntry)
            {
                currCert = ((CertificateEntry)e).getCertificate();
            }
            if (cert.equals(currCert))
            {
                return e.getAlias();
            }
        }
        return null;
    }
    
    /**
     * Only key entries have chains; trusted-certificate entries and unknown aliases give null.
     */
    @Override
    public synchronized Certificate[] engineGetCertificateChain(final String alias)
    {
        final StoreEntry pke = entries.getEntry(alias);
        if (pke instanceof PrivateKeyEntry)
        {
            return ((PrivateKeyEntry)pke).getCertificateChain();
        }
        return null;
    }
    
    @Override
    public synchronized Date engineGetCreationDate(final String alias)
    {
        final StoreEntry entry = entries.getEntry(alias);
        if (entry == null)
        {
            return null;
        }
        return entry.getCreationDate();
    }
    
    /**
     * Decrypts the stored ciphertext with the caller's password using the scheme recorded on the
     * entry, then rebuilds the key with a KeyFactory named by the PKCS #8 algorithm. A wrong
     * password surfaces as an IOException from the decryptor and is rethrown as
     * UnrecoverableKeyException. Bytes that are not a PrivateKeyInfo throw
     * UnrecoverableKeyException from getKeyAlgorithmName. Returns null for unknown aliases and
     * certificate entries.
     */
    @Override
    public synchronized Key engineGetKey(final String alias, final char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        final StoreEntry se = entries.getEntry(alias);
        if (!(se instanceof PrivateKeyEntry))
        {
            return null;
        }
        final PrivateKeyEntry pke = (PrivateKeyEntry)se;
        try
        {
            byte[] key;
            if (pke.getAlgorithm().equals(PkcsOid.PBES2))
            {
                final Pbes2Parameters params = (Pbes2Parameters)pke.getKeyParams();
                // PBES2 parameters give the key length in bytes, and the decryptor wants bits: 16
                // becomes 128. A non-positive length is passed as it is, and runPbes2Cipher then
                // takes -1 to mean the cipher's own key size.
                int keyBits = params.getKeyLength();
                if (keyBits > 0)
                {
                    keyBits *= 8;
                }
                key = decryptPbes2(params.getPbeAlgorithm(), params.getCipherName(), params.getSalt(), params.getIterationCount(), password, pke.getEncodedKey(), params.getIv(), keyBits);
            }
            else
            {
                // Under PKCS #12 PBE the entry's algorithm OID string doubles as the cipher name,
                // while the key is always derived by the "PKCS12PBE" factory.
                key = decryptPbe("PKCS12PBE", pke.getAlgorithm().toString(), pke.getKeyParams().getSalt(), pke.getKeyParams().getIterationCount(), password, pke.getEncodedKey());
            }
            final String keyAlg = getKeyAlgorithmName(key);
            if (keyAlg == null)
            {
                throw new UnrecoverableKeyException("Unsupported key.");
            }
            final KeySpec ks = new PKCS8EncodedKeySpec(key);
            return ServiceLookup.getKeyFactory(keyAlg, context, providers, null).engineGeneratePrivate(ks);
        }
        catch (IOException e)
        {
            throw new UnrecoverableKeyException("Could not decrypt key: " + e.getMessage());
        }
        catch (InvalidKeySpecException e)
        {
            throw new UnrecoverableKeyException("Could not decrypt key: " + e.getMessage());
        }
    }
    
    @Override
    public synchronized boolean engineIsCertificateEntry(final String alias)
    {
        return entries.getEntry(alias) instanceof CertificateEntry;
    }
    
    @Override
    public synchronized boolean engineIsKeyEntry(final String alias)
    {
        return entries.getEntry(alias) instanceof PrivateKeyEntry;
    }
    
    /**
     * A certificate may fill an empty alias or replace an existing trusted certificate, but never
     * overwrite a key entry. Only X.509 certificates are accepted. The entry carries no local key
     * id, so on reload it is not tied to any key.
     */
    @Override
    public synchronized void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException
    {
        final StoreEntry o = entries.getEntry(alias);
        if (o == null || o instanceof CertificateEntry)
        {
            if (!(cert instanceof X509Certificate))
            {
                throw new KeyStoreException("Unsupported certificate class. Expected java.security.cert.X509Certificate");
            }
            final CertificateEntry ce = new CertificateEntry((X509Certificate)cert, normalizeAlias(alias), null);
            entries.putEntry(alias, ce);
        }
        else
        {
            throw new KeyStoreException("Cannot override an entry which is not a trusted certificate entry.");
        }
    }
    
    /**
     * Takes an already-encrypted EncryptedPrivateKeyInfo and stores its ciphertext unchanged,
     * recording its algorithm so engineGetKey can later decrypt it with the matching password.
     * Malformed ASN.1 gets its own message; any other failure is wrapped with the generic add-key
     * message.
     */
    @Override
    public synchronized void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException
    {
        try
        {
            final AsnValue encryptedKeyInfo = AsnCodec.decode("EncryptedPrivateKeyInfo", key, ZERO_OFFSET);
            final AlgorithmId keyAlgorithm = new AlgorithmId(encryptedKeyInfo.get("encryptionAlgorithm"));
            final byte[] encryptedData = ((OctetStringValue)encryptedKeyInfo.get("encryptedData")).getBytes();
            final PrivateKeyEntry pke = new PrivateKeyEntry(normalizeAlias(alias), encryptedData, this.newDate(), chain);
            pke.configureFromKeyInfo(keyAlgorithm);
            this.entries.putEntry(alias, pke);
            return;
        }
        catch (AsnException e)
        {
            throw new KeyStoreException("Input key bytes do not contain a valid EncryptedPrivateKeyInfo.");
        }
        catch (Exception e)
        {
            throw new KeyStoreException("Error adding key to KeyStore " + e.getMessage());
        }
    }
    
    /**
     * Encrypts the key's PKCS #8 encoding with a fresh salt and IV under the configured PBE format
     * and key iteration count. The same salt and IV are stored on the entry so engineGetKey and
     * engineStore can rebuild the parameters. Only PrivateKey objects and non-empty passwords are
     * accepted.
     */
    @Override
    public synchronized void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) throws KeyStoreException
    {
        if (!(key instanceof PrivateKey))
        {
            throw new KeyStoreException("Only PrivateKey storage is supported.");
        }
        if (password == null || password.length == 0)
        {
            throw new KeyStoreException("Password must be non-null and must not be of length 0.");
        }
        try
        {
            final byte[] salt = newSalt();
            final byte[] iv = newIvFor(getEntryCipherName(EntryKind.KEY_ENTRY));
            final byte[] encryptedBytes = encryptEntry(EntryKind.KEY_ENTRY, getPbeFormat(), salt, FipsModule.getKeyPbeIterations(), password, key.getEncoded(), iv);
            final PrivateKeyEntry pke = new PrivateKeyEntry(alias, encryptedBytes, this.newDate(), chain);
            pke.initEncryption(getPbeFormat(), salt, iv);
            entries.putEntry(alias, pke);
        }
        catch (IOException ex)
        {
            throw new KeyStoreException("Error adding key to KeyStore " + ex.getMessage());
        }
    }
    
    private String getEntryCipherName(final EntryKind type) throws IOException
    {
        // "DES_EDE" is the default for the PKCS12PBE format, where the name only feeds newIvFor,
        // which returns null there.
        String cipherName = "DES_EDE";
        // Under PBES2, key entries and certificate safes can use different ciphers. Both are read
        // from FipsModule on each call, and any other EntryKind keeps the default.
        if (this.getPbeFormat() == PkcsOid.PBES2)
        {
            if (type == EntryKind.KEY_ENTRY)
            {
                cipherName = FipsModule.getKeyProtectionAlgorithm();
            }
            else if (type == EntryKind.CERT_ENTRY)
            {
                cipherName = FipsModule.getCertProtectionAlgorithm();
            }
        }
        return cipherName;
    }
    
    @Override
    public synchronized int engineSize()
    {
        return entries.size();
    }
    
    /**
     * Keeps the algorithm name from its "SHA" onward and turns each '/' into '-'. For example,
     * "HmacSHA256" gives "SHA256" and "SHA/256" gives "SHA-256". A name without "SHA" makes
     * indexOf return -1, substring then throws IndexOutOfBoundsException, and that becomes
     * NoSuchAlgorithmException.
     */
    private String getMacAlgorithm(final String macAlgorithm) throws NoSuchAlgorithmException
    {
        try
        {
            return macAlgorithm.substring(macAlgorithm.indexOf("SHA")).replace('/', '-');
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new NoSuchAlgorithmException("Invalid MAC algorithm: " + macAlgorithm);
        }
    }
    
    /**
     * Builds the whole PFX in memory and writes it with one call, so a failure during encoding
     * writes nothing to the stream. The same password protects the certificate safe and the MAC,
     * and it must also decrypt every stored key whose scheme has to be converted.
     */
    @Override
    public synchronized void engineStore(final OutputStream stream, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (password == null || password.length == 0)
        {
            throw new IOException("Password must be non-null and must not be of length 0.");
        }
        final List[] split = splitEntries();
        // The AuthenticatedSafe holds exactly two ContentInfos: the key bags first, then the
        // encrypted certificate bags. Its DER bytes are kept because the MAC must cover the same
        // bytes that are embedded.
        final byte[] authSafe = AsnCodec.encodeDer(AsnCodec.encode("AuthenticatedSafe", new Object[] { buildKeyBags(split[0], password), buildCertBags(split[1], password) }));
        // The outer ContentInfo is of type Data and carries the AuthenticatedSafe DER in an OCTET
        // STRING under an explicit [0], which readAuthSafe unwraps on load.
        final AsnValue contentInfo = AsnCodec.encode("ContentInfo", new Object[] { PkcsOid.DATA.toAsn(), AsnCodec.encodeAs(OctetStringType.INSTANCE, authSafe).withTag(AsnCodec.tag(0)) });
        final AsnValue macData;
        // The MAC is left out when output MACs are turned off or the configured algorithm is
        // "NONE". The PFX is then encoded with a null macData, and engineLoad skips verification
        // for such a file.
        if (FipsModule.isPkcs12OutputMac() && !FipsModule.getMacAlgorithm().equalsIgnoreCase("NONE"))
        {
            final byte[] macSalt = newSalt();
            // MacData nests as { { { digest OID, NULL }, digest }, macSalt, iterations }. A fresh
            // 20-byte salt is used, and the digest is computed over authSafe with the same
            // algorithm name and iteration count that are recorded beside it.
            macData = AsnCodec.encode("MacData", new Object[] { new Object[] { new Object[] { PkcsOid.forName(getMacAlgorithm(FipsModule.getMacAlgorithm())).toAsn(), AsnCodec.encodeAs(NullType.INSTANCE, null) }, computeMac(authSafe, getMacAlgorithm(FipsModule.getMacAlgorithm()), macSalt, FipsModule.getMacIterations(), password) }, macSalt, Integer.valueOf(FipsModule.getMacIterations()) });
        }
        else
        {
            macData = null;
        }
        stream.write(AsnCodec.encodeDer(AsnCodec.encode("PFX", new Object[] { Integer.valueOf(PFX_VERSION), contentInfo, macData })));
    }

    /**
     * Every certificate, including those copied out of key chains, goes into one SafeContents.
     * That SafeContents is encrypted as a whole with a fresh salt, IV and the certificate
     * iteration count, then wrapped as EncryptedData version 0 inside a ContentInfo of type
     * EncryptedData.
     */
    private AsnValue buildCertBags(final List certs, final char[] password) throws CertificateEncodingException, IOException
    {
        final AsnValue safeContents = buildSafeContents(certs, PkcsOid.CERT_BAG, password);
        final byte[] salt = newSalt();
        final byte[] iv = newIvFor(getEntryCipherName(EntryKind.CERT_ENTRY));
        final byte[] encryptedBytes = this.encryptEntry(EntryKind.CERT_ENTRY, getPbeFormat(), salt, FipsModule.getCertPbeIterations(), password, AsnCodec.encodeDer(safeContents), iv);
        final int iterationCount = FipsModule.getCertPbeIterations();
        final String alg = FipsModule.getCertProtectionAlgorithm();
        // The algorithm parameters are encoded from the same salt, IV and cipher name used to
        // encrypt, so decryptEncryptedData can derive the same key. The ciphertext goes in an
        // implicitly tagged [0] encryptedContent.
        final Object[] encryptedData = { 0, new Object[] { PkcsOid.DATA.toAsn(), this.encryptPbeKey(salt, iterationCount, iv, alg), AsnCodec.encodeAs(OctetStringType.INSTANCE, encryptedBytes).withTagImplicit(AsnCodec.tag(0)) } };
        return AsnCodec.encode("ContentInfo", new Object[] { PkcsOid.ENCRYPTED_DATA.toAsn(), AsnCodec.encode("EncryptedData", encryptedData).withTag(AsnCodec.tag(0)) });
    }
    
    /**
     * Builds the encryption AlgorithmIdentifier parameters for the configured format: PBES2
     * parameters carry salt, count, IV and cipher name, while PKCS #12 parameters carry only salt
     * and count. Under PBES2 a missing IV is replaced by a fresh one sized for the cipher.
     */
    private AsnValue encryptPbeKey(final byte[] salt, final int iterationCount, byte[] iv, final String cipherName) throws IOException
    {
        if (getPbeFormat() == PkcsOid.PBES2)
        {
            if (iv == null)
            {
                iv = newIvFor(cipherName);
            }
            return Pbes2Parameters.encodeParams(salt, iterationCount, iv, cipherName);
        }
        return Pkcs12Parameters.encodeParams(salt, iterationCount);
    }
    
    /**
     * Returns two lists, key entries then certificate entries. Each certificate in a key's chain
     * is also copied out as a certificate entry whose alias is its lowercased subject DN, so it is
     * written as a CertBag. A key with no chain contributes no certificates.
     */
    private List[] splitEntries()
    {
        final List keyEntries = new ArrayList();
        final List certEntries = new ArrayList();
        for (final Object key : entries.keySet())
        {
            final Object value = entries.get(key);
            if (value instanceof PrivateKeyEntry)
            {
                keyEntries.add(value);
                final PrivateKeyEntry pke = (PrivateKeyEntry)value;
                final Certificate[] chain = pke.getCertificateChain();
                if (chain == null)
                {
                    continue;
                }
                for (int i = 0; i < chain.length; ++i)
                {
                    final X509Certificate cert = (X509Certificate)chain[i];
                    // Only the first chain certificate gets the key's local key id. On reload,
                    // CertificateCollector finds that certificate by the id and then walks issuer
                    // names to rebuild the rest of the chain.
                    final byte[] localKeyId = (i == 0) ? pke.getKeyIdentifier().getBytes() : null;
                    certEntries.add(new CertificateEntry(cert, normalizeAlias(cert.getSubjectX500Principal().getName()), localKeyId));
                }
            }
            else
            {
                if (!(value instanceof CertificateEntry))
                {
                    continue;
                }
                certEntries.add(value);
            }
        }
        return new List[] { keyEntries, certEntries };
    }
    
    /**
     * The PBE key holds only the password; salt and iteration count come in through the parameter
     * spec at init. The MAC service is looked up as "HmacPKCS12PBE" followed by the digest name,
     * for example "HmacPKCS12PBESHA256". The key and the MAC engine are cleared even when a step
     * fails.
     */
    private byte[] computeMac(final byte[] data, final String macAlgorithm, final byte[] salt, final int iterationCount, final char[] password) throws IOException, NoSuchAlgorithmException
    {
        SecretKey key = null;
        MacEngine mac = null;
        try
        {
            final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            mac = ServiceLookup.getMac("HmacPKCS12PBE" + macAlgorithm, context, providers);
            final PBEKeySpec keySpec = new PBEKeySpec(password);
            key = ServiceLookup.getSecretKeyFactory("PKCS12PBE", context, providers, null).engineGenerateSecret(keySpec);
            mac.engineInit(key, paramSpec);
            mac.engineUpdate(data, ZERO_OFFSET, data.length);
            return mac.engineDoFinal();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Passed through unchanged so callers see an unsupported digest as
            // NoSuchAlgorithmException; every other failure becomes an IOException.
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Error performing Mac: " + e.getMessage());
        }
        finally
        {
            SensitiveData.clear(key);
            if (mac != null)
            {
                mac.clear();
            }
        }
    }
    
    /**
     * Keys are not encrypted again at this level: each bag already holds an
     * EncryptedPrivateKeyInfo, so the SafeContents is placed in a plain Data ContentInfo as a
     * [0]-tagged OCTET STRING.
     */
    private AsnValue buildKeyBags(final List keys, final char[] password) throws CertificateEncodingException, IOException
    {
        final AsnValue safeContents = buildSafeContents(keys, PkcsOid.PKCS8_SHROUDED_KEY_BAG, password);
        return AsnCodec.encode("ContentInfo", new Object[] { PkcsOid.DATA.toAsn(), AsnCodec.encodeAs(OctetStringType.INSTANCE.tagged(AsnCodec.tag(0)), AsnCodec.encodeDer(safeContents)) });
    }
    
    /**
     * Each entry becomes one SafeBag of { bagType, [0] bag value, attributes }, in list order; an
     * empty list gives an empty SafeContents.
     */
    private AsnValue buildSafeContents(final List entryList, final PkcsOid bagType, final char[] password) throws CertificateEncodingException, IOException
    {
        final List bags = new ArrayList();
        for (final StoreEntry entry : (List<StoreEntry>)entryList)
        {
            bags.add(AsnCodec.encode("SafeBag", new Object[] { bagType.toAsn(), buildBagValue(entry, password).withTag(AsnCodec.tag(0)), buildAttributes(entry) }));
        }
        return AsnCodec.encode("SafeContents", bags);
    }
    
    /**
     * Every bag gets a friendlyName attribute holding the alias as a BMPString. A localKeyId
     * attribute is added only when the entry has a key identifier, and that identifier is what
     * pairs a key bag with its certificate on reload.
     */
    private Object[] buildAttributes(final StoreEntry entry)
    {
        final AsnValue friendlyName = AsnCodec.encode("PKCS12Attribute", new Object[] { PkcsOid.FRIENDLY_NAME.toAsn(), new Object[] { new StringValue(StringType.BMP_STRING, entry.getAlias()) } });
        if (entry.getKeyIdentifier() == null)
        {
            return new Object[] { friendlyName };
        }
        final AsnValue localKeyId = AsnCodec.encode("PKCS12Attribute", new Object[] { PkcsOid.LOCAL_KEY_ID.toAsn(), new Object[] { new OctetStringValue(entry.getKeyIdentifier().getBytes()) } });
        return new Object[] { friendlyName, localKeyId };
    }
    
    /**
     * Wraps the certificate's DER encoding as an X.509 CertBag, with the certificate bytes in an
     * OCTET STRING under tag [0].
     */
    private AsnValue buildCertBag(final CertificateEntry entry) throws CertificateEncodingException
    {
        return AsnCodec.encode("CertBag", new Object[] { PkcsOid.X509_CERTIFICATE.toAsn(), AsnCodec.encodeAs(OctetStringType.INSTANCE.tagged(AsnCodec.tag(0)), entry.getCertificate().getEncoded()) });
    }
    
    /**
     * The list passed in decides the bag type, so anything that is not a PrivateKeyEntry is
     * treated as a CertificateEntry.
     */
    private AsnValue buildBagValue(final StoreEntry entry, final char[] password) throws CertificateEncodingException, IOException
    {
        if (entry instanceof PrivateKeyEntry)
        {
            return buildEncryptedKeyInfo((PrivateKeyEntry)entry, password);
        }
        return buildCertBag((CertificateEntry)entry);
    }
    
    private AsnValue buildEncryptedKeyInfo(final PrivateKeyEntry entry, final char[] password) throws IOException
    {
        // Re-encrypt keys whose protection scheme differs from the configured PBE format.
        if (getPbeFormat() == PkcsOid.PBES2 && entry.getKeyParams() instanceof Pkcs12Parameters)
        {
            try
            {
                final Pkcs12Parameters params = (Pkcs12Parameters)entry.getKeyParams();
                // The stored key is decrypted with the store password, so a key protected under
                // another password fails here and engineStore stops with an IOException.
                final byte[] keyBytes = decryptPbe("PKCS12PBE", entry.getAlgorithm().toString(), params.getSalt(), params.getIterationCount(), password, entry.getEncodedKey());
                // So does one whose decryption passes the padding check but gives no key.
                getKeyAlgorithmName(keyBytes);
                // The salt and iteration count are carried over from the old parameters, and only
                // the IV is new. The entry itself is rewritten, so after a store the in-memory key
                // stays under the new scheme.
                final byte[] iv = newIvFor(FipsModule.getKeyProtectionAlgorithm());
                entry.setEncodedKey(encryptPbes2Entry(EntryKind.KEY_ENTRY, params.getSalt(), params.getIterationCount(), password, keyBytes, iv));
                entry.setPbes2Params(new Pbes2Parameters(params.getSalt(), params.getIterationCount(), iv, FipsModule.getKeyProtectionAlgorithm()));
                entry.setAlgorithm(PkcsOid.PBES2);
                SensitiveData.clear(keyBytes);
            }
            catch (NoSuchAlgorithmException | UnrecoverableKeyException e)
            {
                throw new IOException(e.getMessage());
            }
        }
        if (getPbeFormat() == PkcsOid.PKCS12_PBE && entry.getKeyParams() instanceof Pbes2Parameters)
        {
            try
            {
                final Pbes2Parameters params = (Pbes2Parameters)entry.getKeyParams();
                // Key length in bytes becomes bits as in engineGetKey: a 24-byte length is
                // decrypted with a 192-bit derived key.
                int keyBits = params.getKeyLength();
                if (keyBits > 0)
                {
                    keyBits *= 8;
                }
                final byte[] keyBytes = decryptPbes2(params.getPbeAlgorithm(), params.getCipherName(), params.getSalt(), params.getIterationCount(), password, entry.getEncodedKey(), params.getIv(), keyBits);
                getKeyAlgorithmName(keyBytes);
                // The cipher service is looked up by the generic PKCS #12 PBE OID, and the entry's
                // algorithm is set to the same OID so later decryption picks the matching cipher.
                entry.setEncodedKey(encryptPbe(PkcsOid.PKCS12_PBE, params.getSalt(), params.getIterationCount(), password, keyBytes));
                entry.setPkcs12Params(new Pkcs12Parameters(params.getSalt(), params.getIterationCount()));
                entry.setAlgorithm(PkcsOid.PKCS12_PBE);
                SensitiveData.clear(keyBytes);
            }
            catch (NoSuchAlgorithmException | UnrecoverableKeyException e)
            {
                throw new IOException(e.getMessage());
            }
        }
        // A PBES2 key still under the parameters it came with is described by them. Otherwise,
        // under PKCS12 parameters the IV is null, and encryptPbeKey does not use it in that
        // format.
        final byte[] ownParams = entry.getKeyParams() instanceof Pbes2Parameters ? ((Pbes2Parameters)entry.getKeyParams()).getEncoded() : null;
        final AsnValue keyAlgorithm = ownParams != null ? AsnCodec.encode("AlgorithmIdentifier", new Object[] { PkcsOid.PBES2.toAsn(), ownParams }) : encryptPbeKey(entry.getKeyParams().getSalt(), entry.getKeyParams().getIterationCount(), entry.getKeyParams().getIv(), FipsModule.getKeyProtectionAlgorithm());
        return AsnCodec.encode("EncryptedPrivateKeyInfo", new Object[] { keyAlgorithm, entry.getEncodedKey() });
    }
    
    /**
     * A null stream leaves the current entries in place. Otherwise the store is emptied first,
     * then refilled from the PFX, and emptied again if decryption or the MAC check fails, so a
     * failed load never leaves a partial store. With a null password, encrypted safes are skipped,
     * key bags keep their original encryption, and no MAC is checked.
     */
    @Override
    public synchronized void engineLoad(final InputStream stream, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (stream == null)
        {
            return;
        }
        entries.clear();
        try
        {
            // Reads one ASN.1 element from the stream and matches it against the PFX definition;
            // any structural mismatch arrives as AsnException and is reported as a decoding error.
            final AsnValue pfx = AsnCodec.encode("PFX", AsnCodec.readElement(stream));
            if (((IntegerValue)pfx.get("version")).intValue() != PFX_VERSION)
            {
                throw new IOException("PKCS #12 keystore must be in V3 format.");
            }
            // Entries are loaded here, before the MAC is checked. That is why a MAC failure must
            // clear them again in the finally block below.
            final byte[] authSafe = readAuthSafe(pfx.get("authSafe"), password);
            if (password != null)
            {
                final AsnValue macData = pfx.get("macData");
                if (macData != null)
                {
                    // The flag stays false if verifyMac throws for any reason, including an
                    // unsupported digest, so the entries are cleared before the exception leaves.
                    boolean verified = false;
                    try
                    {
                        verifyMac(authSafe, macData, password);
                        verified = true;
                    }
                    finally
                    {
                        if (!verified)
                        {
                            entries.clear();
                        }
                    }
                }
            }
            return;
        }
        catch (AsnException e)
        {
            throw new IOException("Error decoding PKCS 12 input.");
        }
        catch (IOException e)
        {
            // A safe that fails to decrypt, as under a wrong password, leaves no entries either.
            entries.clear();
            throw e;
        }
    }
    
    /**
     * Each call fetches the random source from RandomFactory for this context and fills a new
     * array of the given length.
     */
    private byte[] randomBytes(final int length)
    {
        final byte[] bytes = new byte[length];
        RandomFactory.getRandom(null, context).nextBytes(bytes);
        return bytes;
    }
    
    /**
     * The IV is sized to the cipher's block: 16 bytes for any name containing "AES" and 8 bytes
     * otherwise, for example for "DES_EDE". Under PKCS #12 PBE the cipher derives its own IV, so
     * null is returned.
     */
    private byte[] newIvFor(final String cipherName) throws IOException
    {
        if (getPbeFormat() == PkcsOid.PBES2)
        {
            if (cipherName.contains("AES"))
            {
                return randomBytes(16);
            }
            return randomBytes(8);
        }
        return null;
    }
    
    private byte[] newSalt()
    {
        return randomBytes(SALT_LENGTH);
    }
    
    // Creation dates are kept distinct for entries created within the same millisecond.
    private Date newDate()
    {
        if (lastDate == null)
        {
            lastDate = new Date();
            return lastDate;
        }
        // Worked through, with lastDate at 1000 and offset 1: two calls at 1000 give 1001 and then
        // 1002, with the offset now 3. A call at 1001 is below 1000 + 3, so it gives 1003, stores
        // it as lastDate and resets the offset to 1. Dates handed out during the same millisecond
        // do not update lastDate; only the offset grows.
        long now = System.currentTimeMillis();
        if (now == lastDate.getTime())
        {
            now += dateOffset++;
        }
        else
        {
            if (now < lastDate.getTime() + dateOffset)
            {
                now = lastDate.getTime() + dateOffset;
            }
            lastDate = new Date(now);
            dateOffset = 1L;
        }
        return new Date(now);
    }
    
    /**
     * Doubles as a check that decryption produced a PKCS #8 PrivateKeyInfo. Garbage from a wrong
     * password usually fails to decode and throws with the exact message that loadShroudedKeyBag
     * looks for.
     */
    private String getKeyAlgorithmName(final byte[] encodedKey) throws UnrecoverableKeyException
    {
        try
        {
            final AsnValue keyInfo = AsnCodec.decode("PrivateKeyInfo", encodedKey, ZERO_OFFSET);
            return new AlgorithmId(keyInfo.get("privateKeyAlgorithm")).getName();
        }
        catch (AsnException e)
        {
            throw new UnrecoverableKeyException("Key was not a valid PrivateKey.");
        }
    }
    
    /**
     * The branch follows the configured format, not the format argument; that argument only names
     * the PKCS #12 cipher. The IV is used only on the PBES2 path.
     */
    private byte[] encryptEntry(final EntryKind type, final PkcsOid format, final byte[] salt, final int iterationCount, final char[] password, final byte[] data, final byte[] iv) throws IOException
    {
        if (getPbeFormat() == PkcsOid.PBES2)
        {
            return encryptPbes2Entry(type, salt, iterationCount, password, data, iv);
        }
        return encryptPbe(format, salt, iterationCount, password, data);
    }
    
    /**
     * The cipher is picked by entry kind, the PBKDF algorithm is matched to that cipher by
     * Pbes2Parameters, and the key size comes from getKeyBits. A missing algorithm is wrapped in
     * IOException, unlike on the decrypt path.
     */
    private byte[] encryptPbes2Entry(final EntryKind type, final byte[] salt, final int iterationCount, final char[] password, final byte[] data, final byte[] iv) throws IOException
    {
        try
        {
            final String cipherName = type == EntryKind.CERT_ENTRY ? FipsModule.getCertProtectionAlgorithm() : FipsModule.getKeyProtectionAlgorithm();
            return runPbes2Cipher(ENCRYPT_MODE, Pbes2Parameters.pbkdfAlgorithmFor(cipherName), cipherName, salt, iterationCount, password, data, iv, getKeyBits(cipherName));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }
    
    // Key size in bits implied by the cipher name.
    private int getKeyBits(final String cipherName)
    {
        // Names are matched by suffix: those ending in DES_EDE, AES192 or AES_192 give 192, those
        // ending in AES128 or AES_128 give 128, and every other name, such as "AES256", gives 256.
        if (!cipherName.endsWith("DES_EDE") && !cipherName.endsWith("AES192") && !cipherName.endsWith("AES_192"))
        {
            if (!cipherName.endsWith("AES128") && !cipherName.endsWith("AES_128"))
            {
                return 256;
            }
            return 128;
        }
        return 192;
    }
    
    /**
     * Any failure, including an unknown algorithm, becomes an IOException carrying only the
     * original message. The cipher and the derived key are cleared in every case.
     */
    private byte[] encryptPbe(final PkcsOid algorithm, final byte[] salt, final int iterationCount, final char[] password, final byte[] data) throws IOException
    {
        CipherEngine cipher = null;
        SecretKey key = null;
        try
        {
            final PBEKeySpec keySpec = new PBEKeySpec(password);
            key = ServiceLookup.getSecretKeyFactory("PKCS12PBE", context, providers, null).engineGenerateSecret(keySpec);
            final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            cipher = ServiceLookup.getCipher(algorithm.toString(), context, providers);
            // ENCRYPT_MODE matches javax.crypto.Cipher.ENCRYPT_MODE. The PKCS12PBE key holds only
            // the password, and salt and iterations come from the parameter spec.
            cipher.engineInit(ENCRYPT_MODE, key, paramSpec, null);
            return cipher.engineDoFinal(data, ZERO_OFFSET, data.length);
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            if (cipher != null)
            {
                cipher.clear();
            }
            SensitiveData.clear(key);
        }
    }
    
    private byte[] decryptPbe(final String keyAlgorithm, final String cipherAlgorithm, final byte[] salt, final int iterationCount, final char[] password, final byte[] data) throws IOException, NoSuchAlgorithmException
    {
        CipherEngine cipher = null;
        SecretKey key = null;
        try
        {
            final PBEKeySpec keySpec = new PBEKeySpec(password);
            key = ServiceLookup.getSecretKeyFactory(keyAlgorithm, context, providers, null).engineGenerateSecret(keySpec);
            final PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            cipher = ServiceLookup.getCipher(cipherAlgorithm, context, providers);
            // Mode 2 is Cipher.DECRYPT_MODE. As with encryption, the key holds only the password,
            // and salt and iterations come from the parameter spec.
            cipher.engineInit(2, key, paramSpec, null);
            return cipher.engineDoFinal(data, ZERO_OFFSET, data.length);
        }
        catch (BadPaddingException e)
        {
            // Bad padding is the usual sign of a wrong password. It becomes IOException("Could not
            // decrypt data.") with an UnrecoverableKeyException("Invalid password.") cause, a
            // shape that loadShroudedKeyBag recognizes.
            final IOException ex = new IOException("Could not decrypt data.");
            ex.initCause(new UnrecoverableKeyException("Invalid password."));
            throw ex;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Could not decrypt data.");
        }
        finally
        {
            if (cipher != null)
            {
                cipher.clear();
            }
            SensitiveData.clear(key);
        }
    }
    
    /**
     * PBES2 decryption is the shared PBES2 routine run in mode 2, Cipher.DECRYPT_MODE.
     */
    private byte[] decryptPbes2(final String pbeAlgorithm, final String cipherName, final byte[] salt, final int iterationCount, final char[] password, final byte[] data, final byte[] iv, final int keyBits) throws IOException, NoSuchAlgorithmException
    {
        return runPbes2Cipher(2, pbeAlgorithm, cipherName, salt, iterationCount, password, data, iv, keyBits);
    }
    
    /**
     * Works in two stages. The PBKDF stretches the password, salt and iteration count into keyBits
     * of key material, and those raw bytes are rebuilt as a key for the base cipher named by
     * cipherName. That cipher is then set to the mode from the name, the padding from CipherUtil
     * and the given IV, and run once over the whole input. The PBE key, the raw bytes and the
     * cipher key are all cleared afterwards.
     */
    private byte[] runPbes2Cipher(final int mode, final String pbeAlgorithm, final String cipherName, final byte[] salt, final int iterationCount, final char[] password, final byte[] data, final byte[] iv, int keyBits) throws IOException, NoSuchAlgorithmException
    {
        CipherEngine cipher = null;
        SecretKey pbeKey = null;
        SecretKey cipherKey = null;
        byte[] keyBytes = null;
        try
        {
            final String baseAlgorithm = CipherUtil.getAlgorithm(cipherName);
            // Only -1 means "use the cipher's own key size"; any other value is used as given.
            if (keyBits == -1)
            {
                keyBits = CipherUtil.getKeySize(cipherName);
            }
            final PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount, keyBits);
            pbeKey = ServiceLookup.getSecretKeyFactory(pbeAlgorithm, context, providers, null).engineGenerateSecret(keySpec);
            final SecretKeyFactoryEngine keyFactory = ServiceLookup.getSecretKeyFactory(baseAlgorithm, context, providers, null);
            keyBytes = pbeKey.getEncoded();
            cipherKey = keyFactory.engineGenerateSecret(new SecretKeySpec(keyBytes, baseAlgorithm));
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher = ServiceLookup.getCipher(baseAlgorithm, context, providers);
            cipher.engineSetMode(CipherUtil.getMode(cipherName));
            cipher.engineSetPadding(CipherUtil.getPadding());
            cipher.engineInit(mode, cipherKey, ivSpec, null);
            return cipher.engineDoFinal(data, ZERO_OFFSET, data.length);
        }
        catch (BadPaddingException e)
        {
            // Mapped like decryptPbe, so a wrong password looks the same to callers under either
            // scheme.
            final IOException ex = new IOException("Could not decrypt data.");
            ex.initCause(new UnrecoverableKeyException("Invalid password."));
            throw ex;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Could not decrypt data.");
        }
        finally
        {
            if (cipher != null)
            {
                cipher.clear();
            }
            SensitiveData.clear(pbeKey);
            SensitiveData.clear(keyBytes);
            SensitiveData.clear(cipherKey);
        }
    }
    
    /**
     * Recomputes the MAC over authSafe with the digest, salt and iteration count recorded in
     * MacData, and compares it with the stored digest. A mismatch throws an IOException whose
     * cause is an UnrecoverableKeyException. The digest name from the AlgorithmId goes to
     * computeMac as it is.
     */
    private void verifyMac(final byte[] authSafe, final AsnValue macData, final char[] password) throws IOException, NoSuchAlgorithmException
    {
        if (password == null)
        {
            throw new IOException("Password required.");
        }
        final String macAlgorithm = new AlgorithmId(macData.get("mac").get("digestAlgorithm")).getName();
        final byte[] expected = ((OctetStringValue)macData.get("mac").get("digest")).getBytes();
        final byte[] macSalt = ((OctetStringValue)macData.get("macSalt")).getBytes();
        final IntegerValue iterations = (IntegerValue)macData.get("iterations");
        if (!ByteArrays.areEqual(expected, computeMac(authSafe, macAlgorithm, macSalt, iterations == null ? DEFAULT_ITERATIONS : iterations.intValue(), password)))
        {
            final IOException e = new IOException("Failed PKCS12 integrity checking.");
            e.initCause(new UnrecoverableKeyException());
            throw e;
        }
    }
    
    /**
     * Only a Data outer ContentInfo is accepted; any other type, such as public-key enveloped
     * data, is refused. The explicit content is unwrapped to the OCTET STRING holding the
     * AuthenticatedSafe DER, and each inner ContentInfo is read in order into one shared
     * collector. The raw bytes are returned because the MAC is computed over them.
     */
    private byte[] readAuthSafe(final AsnValue contentInfo, final char[] password) throws IOException, CertificateException, NoSuchAlgorithmException
    {
        if (!((OidValue)contentInfo.get("contentType")).equals(PkcsOid.DATA.toAsn()))
        {
            throw new IOException("Key store does not support public-key protection of data.");
        }
        final byte[] content = ((AnyValue)contentInfo.get("content")).getBytes();
        final byte[] authSafe = ((OctetStringValue)AsnCodec.decodeAs(OctetStringType.INSTANCE, content, ZERO_OFFSET)).getBytes();
        final CertificateCollector collector = new CertificateCollector();
        final AsnValue safes = AsnCodec.decode("AuthenticatedSafe", authSafe, ZERO_OFFSET);
        for (int i = 0; i < safes.size(); ++i)
        {
            readContentInfo(safes.elementAt(i), password, collector);
        }
        // Runs after every safe is read, because a key's certificates can sit in a different safe
        // than the key, for example keys in the Data safe and certificates in the encrypted one.
        attachCertificates(collector);
        return authSafe;
    }
    
    /**
     * Data safes are read as plain SafeContents. EncryptedData safes are read only when a password
     * is given and are skipped silently otherwise. Any other content type throws.
     */
    private void readContentInfo(final AsnValue contentInfo, final char[] password, final CertificateCollector collector) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        final OidValue contentType = (OidValue)contentInfo.get("contentType");
        final byte[] content = ((AnyValue)contentInfo.get("content")).getEncoded();
        if (contentType.equals(PkcsOid.DATA.toAsn()))
        {
            readSafeContents(((OctetStringValue)AsnCodec.decode("Data", content, ZERO_OFFSET)).getBytes(), collector, password, false);
        }
        else
        {
            if (!contentType.equals(PkcsOid.ENCRYPTED_DATA.toAsn()))
            {
                throw new IOException("Key store does not support public-key protection of data.");
            }
            if (password != null)
            {
                readEncryptedSafeContents(content, password, collector);
            }
        }
    }
    
    /**
     * Overridable hook: decrypts the EncryptedData and reads the result as an encrypted
     * SafeContents, which allows plain KeyBags in it.
     */
    protected void readEncryptedSafeContents(final byte[] data, final char[] password, final CertificateCollector collector) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        readSafeContents(decryptEncryptedData(data, password), collector, password, true);
    }
    
    /**
     * Overridable hook that runs the chain linking into this store's entry map.
     */
    protected void attachCertificates(final CertificateCollector collector)
    {
        collector.attachTo(entries);
    }
    
    /**
     * Only Data may be encrypted inside. The scheme is chosen from the algorithm OID: PBES2 has
     * its own parameter structure, and anything else is read as PKCS #12 PBE parameters.
     */
    protected byte[] decryptEncryptedData(final byte[] data, final char[] password) throws IOException, NoSuchAlgorithmException
    {
        final AsnValue encryptedContentInfo = AsnCodec.decode("EncryptedData", data, ZERO_OFFSET).get("encryptedContentInfo");
        if (!((OidValue)encryptedContentInfo.get("contentType")).equals(PkcsOid.DATA.toAsn()))
        {
            throw new IOException("Only Data is supported as encrypted content.");
        }
        final AlgorithmId algorithm = new AlgorithmId(encryptedContentInfo.get("contentEncryptionAlgorithm"));
        if (algorithm.getOid().equals(PkcsOid.PBES2))
        {
            return decryptPbes2Content(password, encryptedContentInfo, algorithm);
        }
        return decryptPbeContent(password, encryptedContentInfo, algorithm);
    }
    
    private byte[] decryptPbes2Content(final char[] password, final AsnValue encryptedContentInfo, final AlgorithmId algorithm) throws IOException, NoSuchAlgorithmException
    {
        final Pbes2Parameters params = new Pbes2Parameters(algorithm.getParameters());
        final OctetStringValue encryptedContent = (OctetStringValue)encryptedContentInfo.get("encryptedContent");
        if (encryptedContent == null)
        {
            throw new IOException("No encrypted content is present.");
        }
        final byte[] data = encryptedContent.getBytes();
        // Converted from bytes to bits as elsewhere, and so is an IV-bearing PBES2 safe written by
        // buildCertBags.
        int keyBits = params.getKeyLength();
        if (keyBits > 0)
        {
            keyBits *= 8;
        }
        return decryptPbes2(params.getPbeAlgorithm(), params.getCipherName(), params.getSalt(), params.getIterationCount(), password, data, params.getIv(), keyBits);
    }
    
    private byte[] decryptPbeContent(final char[] password, final AsnValue encryptedContentInfo, final AlgorithmId algorithm) throws IOException, NoSuchAlgorithmException
    {
        final AsnValue pbeParams = AsnCodec.decode("pkcs-12PbeParams", algorithm.getParameters(), ZERO_OFFSET);
        final Pkcs12Parameters params = new Pkcs12Parameters(pbeParams);
        final OctetStringValue encryptedContent = (OctetStringValue)encryptedContentInfo.get("encryptedContent");
        if (encryptedContent == null)
        {
            throw new IOException("No encrypted content is present.");
        }
        final byte[] data = encryptedContent.getBytes();
        // The algorithm OID string names the cipher, while the key comes from the "PKCS12PBE"
        // factory.
        return decryptPbe("PKCS12PBE", algorithm.getOid().toString(), params.getSalt(), params.getIterationCount(), password, data);
    }
    
    /**
     * Unknown bag types are ignored. A nested SafeContentsBag is read recursively with the same
     * encrypted flag, so a KeyBag counts as protected only if some enclosing safe was encrypted.
     */
    protected void readSafeContents(final byte[] data, final CertificateCollector collector, final char[] password, final boolean encrypted) throws CertificateException, IOException
    {
        final AsnValue safeContents;
        try
        {
            safeContents = AsnCodec.decode("SafeContents", data, ZERO_OFFSET);
        }
        catch (AsnException e)
        {
            // An encrypted safe opened with the wrong key decrypts to bytes that do not parse as
            // SafeContents, so a decoding failure here is reported as an invalid password.
            final IOException ex = new IOException("Invalid password.");
            ex.initCause(new UnrecoverableKeyException());
            throw ex;
        }
        for (int i = 0; i < safeContents.size(); ++i)
        {
            final AsnValue bag = safeContents.elementAt(i);
            final OidValue bagId = (OidValue)bag.get("bagId");
            final AnyValue bagValue = (AnyValue)bag.get("bagValue");
            final AsnValue attributes = bag.get("bagAttributes");
            if (bagId.equals(PkcsOid.CERT_BAG.toAsn()))
            {
                loadCertBag(bagValue, attributes, collector);
            }
            else if (bagId.equals(PkcsOid.PKCS8_SHROUDED_KEY_BAG.toAsn()))
            {
                loadShroudedKeyBag(bagValue, attributes, password);
            }
            else if (encrypted && bagId.equals(PkcsOid.KEY_BAG.toAsn()))
            {
                // An unencrypted KeyBag holds a bare PKCS #8 key, and it is accepted only when the
                // surrounding safe was decrypted.
                loadKeyBag(bagValue, attributes, password);
            }
            else if (bagId.equals(PkcsOid.SAFE_CONTENTS_BAG.toAsn()))
            {
                readSafeContents(bagValue.getBytes(), collector, password, encrypted);
            }
        }
    }
    
    /**
     * Encrypts the bare PKCS #8 bytes under the configured format, using a fresh salt and IV and
     * the load password. Any failure becomes a generic load error.
     */
    private void loadKeyBag(final AnyValue bagValue, final AsnValue attributes, final char[] password) throws IOException
    {
        try
        {
            final byte[] salt = newSalt();
            final byte[] iv = newIvFor(getEntryCipherName(EntryKind.KEY_ENTRY));
            final PrivateKeyEntry pke = createKeyEntry(encryptEntry(EntryKind.KEY_ENTRY, getPbeFormat(), salt, FipsModule.getKeyPbeIterations(), password, bagValue.getBytes(), iv), attributes);
            // A key bag without a localKeyId is dropped, since no certificate could be linked to
            // it.
            if (pke.getKeyIdentifier() != null)
            {
                pke.initEncryption(getPbeFormat(), salt, iv);
                entries.putEntry(pke.getAlias(), pke);
            }
            return;
        }
        catch (Exception e)
        {
            throw new IOException("Error loading key into keystore.");
        }
    }
    
    private PrivateKeyEntry createKeyEntry(final byte[] encryptedKey, final AsnValue attributes)
    {
        final Object[] values = readAttributes(attributes);
        final String alias = aliasOrDefault((String)values[0]);
        final byte[] localKeyId = (byte[])values[1];
        return new PrivateKeyEntry(alias, encryptedKey, localKeyId);
    }
    
    /**
     * Accepts a PKCS #8 shrouded key bag only if it carries a localKeyId. When a password is
     * given, the key is decrypted with the scheme named in the bag, checked to be a
     * PrivateKeyInfo, and re-encrypted under the configured format with a fresh salt and IV.
     * Without a password, or when decryption shows the password is wrong, the original ciphertext
     * and algorithm are kept. engineGetKey can then still try a different password later.
     */
    private void loadShroudedKeyBag(final AnyValue bagValue, final AsnValue attributes, final char[] password) throws IOException
    {
        try
        {
            final AsnValue shroudedBag = AsnCodec.decode("PKCS8ShroudedKeyBag", bagValue.getBytes(), ZERO_OFFSET);
            final AlgorithmId algorithm = new AlgorithmId(shroudedBag.get("encryptionAlgorithm"));
            final byte[] encryptedKey = ((OctetStringValue)shroudedBag.get("encryptedData")).getBytes();
            // readAttributes returns { friendlyName, localKeyId }, and index 1 is the local key
            // id.
            if (readAttributes(attributes)[1] == null)
            {
                return;
            }
            byte[] reencryptedKey = null;
            byte[] salt = null;
            byte[] iv = null;
            if (password != null)
            {
                try
                {
                    byte[] keyBytes;
                    // PBES2 is recognized by OID or by algorithm name; anything else must have a
                    // name starting with "PKCS12PBE", or it is rejected as unsupported.
                    if (!algorithm.getOid().equals(PkcsOid.PBES2) && (algorithm.getName() == null || !algorithm.getName().equals(PkcsOid.PBES2.toString())))
                    {
                        if (algorithm.getName() == null || !algorithm.getName().startsWith("PKCS12PBE"))
                        {
                            throw new NoSuchAlgorithmException("Unknown/unsupported algorithm OID, " + algorithm.getOid().toString());
                        }
                        final AsnValue pbeParams = AsnCodec.decode("pkcs-12PbeParams", algorithm.getParameters(), ZERO_OFFSET);
                        final Pkcs12Parameters params = new Pkcs12Parameters(pbeParams);
                        keyBytes = decryptPbe("PKCS12PBE", algorithm.getName(), params.getSalt(), params.getIterationCount(), password, encryptedKey);
                    }
                    else
                    {
                        final Pbes2Parameters params = new Pbes2Parameters(algorithm.getParameters());
                        int keyBits = params.getKeyLength();
                        if (keyBits > 0)
                        {
                            keyBits *= 8;
                        }
                        keyBytes = decryptPbes2(params.getPbeAlgorithm(), params.getCipherName(), params.getSalt(), params.getIterationCount(), password, encryptedKey, params.getIv(), keyBits);
                    }
                    // Checks that the decrypted bytes are a valid PrivateKeyInfo.
                    getKeyAlgorithmName(keyBytes);
                    salt = newSalt();
                    iv = newIvFor(getEntryCipherName(EntryKind.KEY_ENTRY));
                    reencryptedKey = encryptEntry(EntryKind.KEY_ENTRY, getPbeFormat(), salt, FipsModule.getKeyPbeIterations(), password, keyBytes, iv);
                }
                catch (IOException e)
                {
                    // Only the wrong-password shape built by decryptPbe and runPbes2Cipher is
                    // tolerated. Any other I/O failure aborts the load.
                    if (e.getCause() == null || !"Invalid password.".equals(e.getCause().getMessage()))
                    {
                        throw e;
                    }
                }
                catch (UnrecoverableKeyException e)
                {
                    // Tolerates decrypted bytes that are not a PrivateKeyInfo, a second sign of a
                    // wrong password; the key is then kept in its original encrypted form.
                    if (!e.getMessage().equals("Key was not a valid PrivateKey."))
                    {
                        throw e;
                    }
                }
            }
            // The re-encrypted key is used when conversion succeeded; otherwise the original
            // ciphertext is stored with its own algorithm parameters.
            final PrivateKeyEntry pke = createKeyEntry(reencryptedKey == null ? encryptedKey : reencryptedKey, attributes);
            if (reencryptedKey == null)
            {
                pke.configureFromKeyInfo(algorithm);
            }
            else
            {
                pke.initEncryption(getPbeFormat(), salt, iv);
            }
            entries.putEntry(pke.getAlias(), pke);
            return;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException("Error loading key into keystore.", e);
        }
        catch (Exception e)
        {
            // Keeps the cause of the wrapped exception, not the exception itself, so the
            // wrong-password shape can still be inspected by callers.
            throw new IOException("Error loading key into keystore. " + e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Only X.509 certificates are loaded; CertBags of other certificate types are skipped without
     * error. The certificate goes to the collector, not to the store, until attachCertificates
     * decides where it belongs.
     */
    private void loadCertBag(final AnyValue bagValue, final AsnValue attributes, final CertificateCollector collector) throws CertificateException
    {
        final AsnValue certBag = AsnCodec.decode("CertBag", bagValue.getBytes(), ZERO_OFFSET);
        if (!((OidValue)certBag.get("certId")).equals(PkcsOid.X509_CERTIFICATE.toAsn()))
        {
            return;
        }
        final ByteBuffer buffer = ((AnyValue)certBag.get("certValue")).getEncodedBuffer();
        // The certValue encoding is stripped of its outer header, and only the remaining bytes are
        // given to the certificate factory.
        AsnCodec.skipHeader(buffer);
        final byte[] encoded = new byte[buffer.remaining()];
        buffer.get(encoded);
        final X509Certificate cert = (X509Certificate)certFactory.engineGenerateCertificate(new ByteArrayInputStream(encoded));
        final Object[] values = readAttributes(attributes);
        final String alias = aliasOrDefault((String)values[0]);
        final byte[] localKeyId = (byte[])values[1];
        collector.add(new CertificateEntry(cert, alias, localKeyId));
    }
    
    /**
     * Bags without a friendly name get the next number from the shared counter as their alias;
     * named bags are normalized like every other alias.
     */
    private String aliasOrDefault(final String alias)
    {
        if (alias == null)
        {
            return String.valueOf(aliasCounter.getAndIncrement());
        }
        return normalizeAlias(alias);
    }
    
    // Returns { friendlyName, localKeyId } from the bag attributes.
    private Object[] readAttributes(final AsnValue attributes)
    {
        if (attributes == null)
        {
            return new Object[2];
        }
        String friendlyName = null;
        byte[] localKeyId = null;
        // Only the first value of each attribute is read, and a later attribute of the same type
        // replaces an earlier one. Attributes of other types are ignored.
        for (int i = 0; i < attributes.size(); ++i)
        {
            final AsnValue attribute = attributes.elementAt(i);
            final OidValue type = (OidValue)attribute.get("type");
            final AsnValue values = attribute.get("values");
            if (type.equals(PkcsOid.FRIENDLY_NAME.toAsn()))
            {
                if (values.size() != 0)
                {
                    final byte[] value = ((AnyValue)values.elementAt(0)).getBytes();
                    friendlyName = ((StringValue)AsnCodec.decodeAs(StringType.BMP_STRING, value, ZERO_OFFSET)).toString();
                }
            }
            else if (type.equals(PkcsOid.LOCAL_KEY_ID.toAsn()) && values.size() != 0)
            {
                final byte[] value = ((AnyValue)values.elementAt(0)).getBytes();
                localKeyId = ((OctetStringValue)AsnCodec.decodeAs(OctetStringType.INSTANCE, value, ZERO_OFFSET)).getBytes();
            }
        }
        return new Object[] { friendlyName, localKeyId };
    }
    
    /**
     * Reread from FipsModule on every call and matched ignoring case, so a configuration change
     * takes effect at the next operation. Any value other than "PBES2" or "PKCS12PBE" throws.
     */
    private PkcsOid getPbeFormat() throws IOException
    {
        if (FipsModule.getPkcs12DefaultPbe().equalsIgnoreCase("PBES2"))
        {
            return PkcsOid.PBES2;
        }
        if (FipsModule.getPkcs12DefaultPbe().equalsIgnoreCase("PKCS12PBE"))
        {
            return PkcsOid.PKCS12_PBE;
        }
        throw new IOException("Unsupported PBE format");
    }
    
    /**
     * A DataInputStream is wrapped only if the caller did not already pass one. Either check reads
     * from the stream, so the caller should not expect the bytes to be left for a later load.
     */
    public boolean engineProbe(final InputStream stream) throws IOException
    {
        if (stream == null)
        {
            throw new NullPointerException("input stream must not be null");
        }
        DataInputStream dataStream;
        if (stream instanceof DataInputStream)
        {
            dataStream = (DataInputStream)stream;
        }
        else
        {
            dataStream = new DataInputStream(stream);
        }
        // Input recognized by KnownBlobChecker counts as a match without further parsing.
        if (KnownBlobChecker.matchesKnownBlob(dataStream))
        {
            return true;
        }
        try
        {
            // Only the outer PFX structure has to parse. Nothing is decrypted or MAC-checked, so a
            // probe needs no password.
            AsnCodec.encode("PFX", AsnCodec.readElement(dataStream));
            return true;
        }
        catch (AsnException e)
        {
            return false;
        }
    }
    
    // Entry map whose aliases are normalized on lookup and insertion.
    class EntryMap extends HashMap
    {
        /**
         * Lookups by a raw Object through HashMap.get are not normalized, so callers holding a
         * user alias must use getEntry.
         */
        public StoreEntry getEntry(final String alias)
        {
            return (StoreEntry)super.get(PKCS12KeyStore.this.normalizeAlias(alias));
        }
        
        /**
         * Calls super.put directly, so the put override below does not call itself.
         */
        public StoreEntry putEntry(final String alias, final StoreEntry entry)
        {
            return (StoreEntry)super.put(PKCS12KeyStore.this.normalizeAlias(alias), entry);
        }
        
        public StoreEntry removeEntry(final String alias)
        {
            return (StoreEntry)super.remove(PKCS12KeyStore.this.normalizeAlias(alias));
        }
        
        /**
         * Sends plain put calls through putEntry, so their String keys are normalized too.
         */
        @Override
        public Object put(final Object key, final Object value)
        {
            return putEntry((String)key, (StoreEntry)value);
        }
    }
    
    // Collects loaded certificates and links them into the chains of the matching key entries.
    class CertificateCollector
    {
        /**
         * Certificate entries that carry a local key id, keyed by that id; only these can start a
         * key's chain.
         */
        private Map byKeyId = new HashMap();
        
        private Map byAlias = new HashMap();
        
        /**
         * Certificate entries without a local key id, keyed by subject name; chain walking looks
         * issuers up here.
         */
        private Map bySubject = new HashMap();
        
        /**
         * Every certificate is indexed by alias. It is also indexed by local key id if it has one,
         * or otherwise by subject, never both. A later certificate with the same alias, id or
         * subject replaces the earlier one in that map.
         */
        protected void add(final CertificateEntry entry)
        {
            if (entry.getAlias() != null)
            {
                byAlias.put(entry.getAlias(), entry);
            }
            if (entry.getKeyIdentifier() != null)
            {
                byKeyId.put(entry.getKeyIdentifier(), entry);
            }
            else
            {
                bySubject.put(entry.getCertificate().getSubjectX500Principal(), entry);
            }
        }
        
        /**
         * Builds each key's chain. The chain starts at the certificate sharing the key's local key
         * id and then follows issuer names through the subject map, stopping when a certificate is
         * self-signed or its issuer is absent. For example, leaf L (issuer CA1), intermediate I
         * (subject CA1, issuer Root) and self-signed R give the chain L, I, R.
         */
        protected void attachTo(final EntryMap map)
        {
            for (final Iterator iterator = map.values().iterator(); iterator.hasNext();)
            {
                final PrivateKeyEntry pke = (PrivateKeyEntry)iterator.next();
                CertificateEntry ce = (CertificateEntry)byKeyId.get(pke.getKeyIdentifier());
                // Removed once taken, so a second key with the same local key id finds no
                // certificate to start its chain.
                byKeyId.remove(pke.getKeyIdentifier());
                for (; ce != null; ce = (CertificateEntry)bySubject.get(ce.getCertificate().getIssuerX500Principal()))
                {
                    pke.addCertificate(ce.getCertificate());
                    ce.markUsed();
                    // A certificate used in a chain leaves the alias map so that it does not also
                    // become a trusted-certificate entry.
                    byAlias.remove(ce.getAlias());
                    if (ce.getCertificate().getIssuerX500Principal().equals(ce.getCertificate().getSubjectX500Principal()))
                    {
                        break;
                    }
                }
            }
            // Whatever is left in the alias map was not part of any chain and is added to the
            // store as trusted-certificate entries under the certificates' own aliases.
            map.putAll(byAlias);
        }
    }
}
