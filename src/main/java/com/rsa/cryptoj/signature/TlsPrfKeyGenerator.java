package com.rsa.cryptoj.signature;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes TLS PRF output from a label, a seed and an optional secret. The spec is read by
 * reflection and copied into a TlsPrfParams, and the output is returned as a TlsPrf key.
 */
public class TlsPrfKeyGenerator
        extends KeyGeneratorSpi
{
    // Initialized using a TlsPrfParameterSpec
    protected TlsPrfParams params;

    // Indicates if generator has been initialized
    protected boolean initialized;
    protected final CryptoProvider provider;
    protected final List<CryptoService> services;

    /**
     * Labels are turned into bytes with this charset. Every Java platform must support UTF-8, so
     * the encoding exception below is not expected.
     */
    protected static final String ENCODING = "UTF8";
    protected static final String ALGORITHM_NAME = "TlsPrf";

    protected static final String PRF_ERROR_MESSAGE = "Could not generate PRF.";
    protected static final String RAW_FORMAT_ERROR_MESSAGE = "Key encoding format must be RAW.";
    protected static final String INIT_ERROR_MESSAGE = "TlsPrfGenerator must be "
            + "initialized using a TlsPrfParameterSpec.";


    /**
     * Constructs a <code>TlsPrfKeyGenerator</code> object.
     * @param cryptoProvider
     *            A <code>CryptoProvider</code> object to use
     *            for internal cryptography.
     */
    public TlsPrfKeyGenerator(CryptoProvider cryptoProvider, List<CryptoService> services)
    {
        this.provider = cryptoProvider;
        this.services = services;
    }

    /**
     * Refused, because the output depends entirely on a parameter spec.
     */
    protected void engineInit(final SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    protected void engineInit(int keySize, SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    /**
     * On failure reflectParams throws before params or initialized change, so a prior init stays
     * in effect.
     */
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

        // The generator is now ready
        initialized = true;
    }

    protected SecretKey engineGenerateKey()
    {
        // Generator must be initialized first
        if (!initialized) {
            throw new IllegalStateException(INIT_ERROR_MESSAGE);
        }

        try {

            // Get the secret out of the params
            SecretKey key = params.getSecret();
            // A spec may carry no secret, in which case null is passed on as the secret bytes.
            byte[] secret = (key != null) ? key.getEncoded() : null;

            // Get the label out of the params
            byte[] label = params.getLabel().getBytes(ENCODING);

            // The length is in bits: 8 * output length, for example 8 * 12 = 96 for a 12-byte
            // output. A spec that names a PRF hash takes the TLS 1.2 PRF over that hash; no hash,
            // or "NONE" as the JDK names it for TLS 1.0 and 1.1, takes the TLS 1.0 PRF.
            final String hash = params.getPRFHashAlg();
            final boolean tls12 = hash != null && !"NONE".equals(hash);
            final byte[] prf = TlsKeyDerivation.computeSecret(
                    8 * params.getOutputLength(), secret, label, params.getSeed(),
                    tls12 ? TlsKeyDerivation.TLS12_VERSION : TlsKeyDerivation.TLS10_VERSION, hash,
                    provider, services);
            return new SecretKeySpec(prf, ALGORITHM_NAME);
        } catch (UnsupportedEncodingException e) {

            // Contract against checked exceptions
            throw new ProviderException(PRF_ERROR_MESSAGE);
        }
    }

    /**
     * Reads the spec under doPrivileged. Failures are returned because run cannot throw checked
     * exceptions, and reflectParams rethrows them. null means success.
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
                final Method[] methods = clazz.getDeclaredMethods();

                // getSecret method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getSecret")) {
                        m = methods[i];
                        break;
                    }
                }
                // A missing getter leaves m null. invoke then throws NullPointerException, which
                // is caught below as an invalid spec.
                final SecretKey secret = (SecretKey) m.invoke(spec, (Object[]) null);

                // If the key in the spec is invalid, we're out of here
                if (secret != null && !"RAW".equals(secret.getFormat())) {
                    // A null secret is accepted here, and only a non-RAW key is refused.
                    return new InvalidAlgorithmParameterException(RAW_FORMAT_ERROR_MESSAGE);
                }

                // getLabel method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getLabel")) {
                        m = methods[i];
                        break;
                    }
                }
                final String label = (String) m.invoke(spec, (Object[]) null);

                // getSeed method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getSeed")) {
                        m = methods[i];
                        break;
                    }
                }
                final byte[] seed = (byte[]) m.invoke(spec, (Object[]) null);

                // getOutputLength method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getOutputLength")) {
                        m = methods[i];
                        break;
                    }
                }
                final int outputLength =
                        ((Integer) m.invoke(spec, (Object[]) null)).intValue();

                // The PRF fields are optional and default to null, 0 and 0. Length and block size
                // are read only when getPRFHashAlg exists.
                m = null;
                String prfHashAlg = null;
                int prfHashLength = 0;
                int prfBlockSize = 0;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getPRFHashAlg")) {
                        m = methods[i];
                        break;
                    }
                }
                if (m != null) {
                    prfHashAlg = (String) m.invoke(spec, (Object[]) null);
                    m = null;
                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getName().equals("getPRFHashLength")) {
                            m = methods[i];
                            break;
                        }
                    }
                    if (m != null) {
                        prfHashLength = ((Integer) m.invoke(spec, (Object[]) null)).intValue();
                    }
                    m = null;
                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getName().equals("getPRFBlockSize")) {
                            m = methods[i];
                            break;
                        }
                    }
                    if (m != null) {
                        prfBlockSize = ((Integer) m.invoke(spec, (Object[]) null)).intValue();
                    }
                }

                // TlsPrfParams throws NullPointerException for a null label or seed, which is caught
                // below. It throws IllegalArgumentException for a non-positive length, which leaves
                // init unchanged.
                setParams(new TlsPrfParams(secret, label, seed, outputLength,
                        prfHashAlg, prfHashLength, prfBlockSize));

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
        Class clazz = null;

        try {
            // The vendor-specific internal spec class is tried first, then the class named below.
            // If neither loads, init fails.
            if (ByteArrays.isIbmJvm()) {
                clazz = Class.forName("ibm.security.internal.spec.TlsPrfParameterSpec");
            } else {
                clazz = Class.forName("sun.security.internal.spec.TlsPrfParameterSpec");
            }
        } catch (ClassNotFoundException e) {

            // If we have that class, use it
            try {
                clazz = Class.forName("com.rsa.cryptoj.signature.TlsPrfParams");
            } catch (ClassNotFoundException ee) {
                throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
            }
        }

        // Spec must be an instance of the resolved class
        if (!clazz.isInstance(spec)) {
            // Only instances of the resolved class reach reflection.
            throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
        }

        // Read the spec's values reflectively with privileges
        Object o = AccessController.doPrivileged(new ReflectionAction(spec, clazz));
        if (o != null) {
            // ReflectionAction returns only null or an InvalidAlgorithmParameterException.
            throw (InvalidAlgorithmParameterException) o;
        }
    }

    /**
     * Set the value of the <code>params</code> field.
     *
     * @param params
     *            a <code>TlsPrfParams</code> to be
     *            populated.
     */
    void setParams(final TlsPrfParams params)
    {
        this.params = params;
    }
}
