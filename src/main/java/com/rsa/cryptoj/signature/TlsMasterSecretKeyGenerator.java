package com.rsa.cryptoj.signature;

import com.rsa.crypto.MessageDigest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the 48-byte TLS master secret from a premaster secret. The spec is read by reflection,
 * so the platform's internal TlsMasterSecretParameterSpec is accepted without compiling against
 * it. Its values are copied into a TlsMasterSecretParams before use.
 */
public class TlsMasterSecretKeyGenerator
        extends KeyGeneratorSpi
{

    // Constants
    private static final String INIT_ERROR_MESSAGE = "TlsMasterSecretGenerator must be "
            + "initialized using a " + "TlsMasterSecretParameterSpec.";

    private static final String RAW_FORMAT_ERROR_MESSAGE = "Key format must be RAW.";

    /**
     * Master secret size in bytes. The SSL 3.0 branch fills it with three 16-byte MD5 outputs, and
     * the PRF branch asks for 8 * 48 = 384.
     */
    private static final int MASTER_SECRET_LENGTH = 48;

    // Everything needed to instantiate digests
    private final List<CryptoService> services;

    private final CryptoProvider provider;

    // Initialized using TlsMasterSecretParameterSpec
    private TlsMasterSecretParams params;

    // Indicates if generator has been initialized
    private boolean initialized;

    // Protocol version as (major << 8 | minor)
    private int version;

    /**
     * Instantiates a new {@code TlsMasterSecretKeyGenerator}.
     *
     * @param cryptoProvider
     *            A {@code CryptoProvider} used to create digests.
     * @param services
     *            A {@code List} of {@code CryptoService} objects.
     */
    public TlsMasterSecretKeyGenerator(CryptoProvider cryptoProvider,
                                       List<CryptoService> services)
    {
        this.provider = cryptoProvider;
        this.services = services;
    }

    /**
     * The secret and randoms can only come from a parameter spec, so key-size and random-only init
     * are refused.
     */
    @Override
    protected void engineInit(final SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    /**
     * A bad spec throws from reflectParams before params, version or initialized change, so an
     * earlier successful init stays in effect.
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
    {

        // Marker specs drop the earlier spec; the generator is left uninitialized
        if (params instanceof TlsSpecMarker) {
            initialized = false;
            return;
        }

        // Set up the parameters
        reflectParams(params);

        // Combine major and minor version
        version = (this.params.getMajorVersion() << 8 | this.params.getMinorVersion());

        // The generator is now ready
        initialized = true;
    }

    @Override
    protected SecretKey engineGenerateKey()
    {

        // Generator must be initialized first
        if (!initialized) {
            throw new IllegalStateException(INIT_ERROR_MESSAGE);
        }

        // TlsMasterSecretParams's getters return copies. The session hash is never null, because
        // TlsMasterSecretParams turns a null hash into an empty array.
        final byte[] preMasterSecret = params.getPremasterSecret().getEncoded();
        final byte[] clientRandom = params.getClientRandom();
        final byte[] serverRandom = params.getServerRandom();
        final byte[] sessionHash = params.getExtendedMasterSecretSessionHash();
        final byte[] secret;
        // TLS10_VERSION is 3 << 8 | 1. Versions 3.1 and above take the PRF path, and anything lower
        // takes the MD5/SHA-1 construction below.
        if (version >= TlsKeyDerivation.TLS10_VERSION) {
            final byte[] label, seed;
            // A non-empty session hash selects the extended master secret, with its own label and
            // the hash as seed. A TlsMasterSecretParams built with a hash holds empty randoms, so
            // the randoms are not usable on that path.
            if (sessionHash.length != 0) {
                label = TlsKeyDerivation.EXTENDED_MASTER_SECRET_LABEL;
                seed = sessionHash;
            } else {
                label = TlsKeyDerivation.MASTER_SECRET_LABEL;
                // Client random comes first. Swapping the two gives a different secret.
                seed = TlsKeyDerivation.concat(clientRandom, serverRandom);
            }
            // The length is passed as 8 * 48 = 384, for a 48-byte result. The PRF hash name comes
            // from the spec and is null when the spec has no getPRFHashAlg.
            secret = TlsKeyDerivation
                    .computeSecret(8 * MASTER_SECRET_LENGTH, preMasterSecret, label, seed,
                            version, params.getPRFHashAlg(), provider, services);
        } else {
            // SSL 3.0 path. Each of three rounds runs SHA-1 over a PADDING_TABLE entry, the
            // premaster secret and both randoms. It then runs MD5 over the premaster secret and
            // that 20-byte result.
            secret = new byte[MASTER_SECRET_LENGTH];
            final MessageDigest md5 = DigestFactory.newDigest(
                    "MD5", provider, services);
            final MessageDigest sha = DigestFactory.newDigest(
                    "SHA1", provider, services);
            final byte[] sha1Output = new byte[20];

            for (int i = 0; i < 3; i++) {
                sha.update(TlsKeyDerivation.PADDING_TABLE[i], 0, TlsKeyDerivation.PADDING_TABLE[i].length);
                sha.update(preMasterSecret, 0, preMasterSecret.length);
                sha.update(clientRandom, 0, clientRandom.length);
                sha.update(serverRandom, 0, serverRandom.length);
                sha.digest(sha1Output, 0);
                md5.update(preMasterSecret, 0, preMasterSecret.length);
                md5.update(sha1Output, 0, sha1Output.length);
                // Round i writes its 16 bytes at offset i << 4, which is 0, 16 and 32, together
                // filling all 48.
                md5.digest(secret, i << 4);
            }
        }
        return new SecretKeySpec(secret, "TlsMasterSecret");
    }

    /**
     * Calls the spec's getters by name under doPrivileged. Failures are returned instead of
     * thrown, because PrivilegedAction.run cannot throw checked exceptions. reflectParams throws
     * whatever comes back, and null means success.
     */
    private class ReflectionAction implements PrivilegedAction
    {
        private final AlgorithmParameterSpec spec;

        private final Class clazz;

        private ReflectionAction(AlgorithmParameterSpec spec, Class clazz)
        {
            this.spec = spec;
            this.clazz = clazz;
        }

        public Object run()
        {
            try {
                java.lang.reflect.Method m;
                // Only methods declared by the resolved class itself are searched, and each lookup
                // takes the first name match.
                final Method[] methods = clazz.getDeclaredMethods();

                // getPremasterSecret method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getPremasterSecret")) {
                        m = methods[i];
                        break;
                    }
                }
                // If a required getter is absent, m stays null and invoke throws
                // NullPointerException. That is caught below and reported as an invalid spec.
                final SecretKey premasterSecret = (SecretKey)m.invoke(spec, (Object[])null);

                // If the key in the premaster spec is invalid, we're
                // out of here
                if (premasterSecret == null
                    || !"RAW".equals(premasterSecret.getFormat()))
                {
                    // The RAW check matters because the getEncoded() bytes are fed directly into
                    // the derivation.
                    return new InvalidAlgorithmParameterException(RAW_FORMAT_ERROR_MESSAGE);
                }

                // getClientRandom method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getClientRandom")) {
                        m = methods[i];
                        break;
                    }
                }
                final byte[] clientRandom = (byte[])m.invoke(spec, (Object[])null);

                // getServerRandom method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getServerRandom")) {
                        m = methods[i];
                        break;
                    }
                }
                final byte[] serverRandom = (byte[])m.invoke(spec, (Object[])null);

                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getExtendedMasterSecretSessionHash")) {
                        m = methods[i];
                        break;
                    }
                }
                final byte[] sessionHash = (byte[])m.invoke(spec, (Object[])null);

                // getMajorVersion method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getMajorVersion")) {
                        m = methods[i];
                        break;
                    }
                }
                final int majorVersion = ((Integer)m.invoke(spec, (Object[])null))
                        .intValue();

                // getMinorVersion method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getMinorVersion")) {
                        m = methods[i];
                        break;
                    }
                }
                final int minorVersion = ((Integer)m.invoke(spec, (Object[])null))
                        .intValue();

                m = null;
                // The PRF fields are optional, and specs without these getters leave null, 0 and
                // 0. Length and block size are read only when getPRFHashAlg exists.
                String prfHashAlg = null;
                int prfHashLength = 0;
                int prfBlockSize = 0;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getPRFHashAlg")) {
                        m = methods[i];
                        break;
                    }
                }
                if (m != null) {
                    prfHashAlg = (String)m.invoke(spec, (Object[])null);
                    m = null;
                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getName().equals(
                                "getPRFHashLength")) {
                            m = methods[i];
                            break;
                        }
                    }
                    if (m != null) {
                        prfHashLength = ((Integer)m.invoke(spec, (Object[])null)).intValue();
                    }
                    m = null;
                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getName().equals(
                                "getPRFBlockSize")) {
                            m = methods[i];
                            break;
                        }
                    }
                    if (m != null) {
                        prfBlockSize = ((Integer)m.invoke(spec, (Object[])null)).intValue();
                    }
                }

                m = null;
                // Cipher name is optional and stays null when there is no getCipherName.
                String cipherName = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(
                            "getCipherName")) {
                        m = methods[i];
                        break;
                    }
                }
                if (m != null) {
                    cipherName = (String)m.invoke(spec, (Object[])null);
                }

                // Set them in a TlsMasterSecretParams
                if (sessionHash.length != 0) {
                    // With a session hash, TlsMasterSecretParams stores empty randoms. Otherwise it
                    // stores an empty hash, which engineGenerateKey reads as non-extended.
                    setParams(new TlsMasterSecretParams(premasterSecret, majorVersion,
                            minorVersion, sessionHash, prfHashAlg, prfHashLength,
                            prfBlockSize, cipherName));
                } else {
                    setParams(new TlsMasterSecretParams(premasterSecret, majorVersion,
                            minorVersion, clientRandom, serverRandom, prfHashAlg, prfHashLength,
                            prfBlockSize, cipherName));
                }

                // Nothing bad happened
                return null;
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NullPointerException e) {
            }

            // Any reflection failure is reported as an invalid spec
            return new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
        }
    }

    // Uses reflection to get the relevant info out of the spec
    private void reflectParams(final AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException
    {

        // Get the spec class
        Class clazz;
        try {
            // The platform's internal spec class is tried first, under a name that depends on the
            // JVM vendor. The class named below is the fallback, and if neither loads, init fails.
            if (ByteArrays.isIbmJvm()) {
                clazz = Class.forName("ibm.security.internal.spec.TlsMasterSecretParameterSpec");
            } else {
                clazz = Class.forName("sun.security.internal.spec.TlsMasterSecretParameterSpec");
            }
        } catch (ClassNotFoundException e) {
            try {
                clazz = Class.forName("com.rsa.cryptoj.signature.TlsMasterSecretParams");
            } catch (ClassNotFoundException ee) {
                throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
            }
        }

        // Spec must be an instance of the resolved class
        final Class originalClass = clazz;
        // Specs of any other type are rejected before reflection, so the invoked getters belong to
        // spec's class.
        if (!originalClass.isInstance(spec)) {
            throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
        }

        // Read the spec's values reflectively with privileges
        Object o = AccessController.doPrivileged(new ReflectionAction(spec, clazz));
        if (o != null) {
            // ReflectionAction only ever returns null or an InvalidAlgorithmParameterException, so
            // this cast holds.
            throw (InvalidAlgorithmParameterException)o;
        }
    }

    /**
     * Set the value of the <code>params</code> field.
     *
     * @param params
     *            a <code>TlsMasterSecretParams</code> to be
     *            populated.
     */
    void setParams(final TlsMasterSecretParams params)
    {
        this.params = params;
    }
}
