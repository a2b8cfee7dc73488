package com.rsa.cryptoj.signature;

import com.rsa.crypto.SecureRandom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Produces the 48-byte RSA premaster secret, either from the spec's encoded secret or generated
 * randomly. In both cases the first two bytes are set to the requested version.
 */
public class TlsRsaPremasterSecretKeyGenerator
    extends KeyGeneratorSpi
{
    // Constants
    private static final String INIT_ERROR_MESSAGE = "TlsRsaPremasterSecretGenerator must be "
            + "initialized using a " + "TlsRsaPremasterSecretParameterSpec.";

    private static final String PREMASTER_ALGORITHM = "TlsRsaPremasterSecret";
    
    /**
     * When generated, this is 2 version bytes followed by 46 random ones.
     */
    private static final int PREMASTER_LENGTH = 48;

    // Provider and services this generator was created with
    private final List<CryptoService> services;

    private final CryptoProvider provider;

    // Initialized using TlsRsaPremasterSecretParameterSpec
    private TlsRsaPremasterSecretParams params;

    // Indicates if generator has been initialized
    private boolean initialized;

    // The secure random number generator
    private SecureRandom random;


    /**
     * Instantiates a new
     * <code>TlsRsaPremasterSecretKeyGenerator</code>.
     *
     * @param cryptoProvider
     *            the provider used to obtain the random generator
     * @param services
     *            a <code>List</code> of <code>CryptoService</code> objects
     */
    public TlsRsaPremasterSecretKeyGenerator(CryptoProvider cryptoProvider,
                                             List<CryptoService> services)
    {
        this.provider = cryptoProvider;
        this.services = services;
    }

    @Override
    protected void engineInit(final java.security.SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    @Override
    protected void engineInit(int keysize, java.security.SecureRandom random)
    {
        throw new InvalidParameterException(INIT_ERROR_MESSAGE);
    }

    /**
     * The random source is chosen once here, and every key this generator makes draws from it.
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec params,
                              final java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // Marker specs drop the earlier spec; the generator is left uninitialized
        if (params instanceof TlsSpecMarker) {
            this.initialized = false;
            return;
        }

        // Set up the parameters
        reflectParams(params);

        // Random source for generating the secret
        this.random = RandomFactory.getRandom(random, provider);

        // And the generator is now ready
        this.initialized = true;
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
        // Generator must be initialized first
        if (!initialized) {
            throw new IllegalStateException(INIT_ERROR_MESSAGE);
        }

        // Use the supplied secret, or generate a random one
        byte[] premaster = params.getEncodedSecret();
        // Without an encoded secret in the spec, a fresh 48-byte value is drawn on each call, so
        // repeated calls give different secrets.
        if (premaster == null) {
            premaster = new byte[PREMASTER_LENGTH];
            RandomChecks.check(random);
            random.nextBytes(premaster);
        }
        // Both paths overwrite bytes 0 and 1 with the version, each truncated to a byte. For
        // example, 3 and 3 give 0x03 0x03.
        premaster[0] = (byte)params.getMajorVersion();
        premaster[1] = (byte)params.getMinorVersion();
        return new SecretKeySpec(premaster, PREMASTER_ALGORITHM);
    }

    private class ReflectionAction implements PrivilegedAction
    {
        private final AlgorithmParameterSpec spec;

        private final Class clazz;

        private ReflectionAction(AlgorithmParameterSpec spec, Class clazz)
        {
            this.spec = spec;
            this.clazz = clazz;
        }


        /**
         * Reads the spec under doPrivileged and returns failures as objects, since run cannot
         * throw checked exceptions. null means success.
         */
        public Object run()
        {
            try {
                java.lang.reflect.Method m;
                final Method[] methods = clazz.getDeclaredMethods();

                // getMajorVersion method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getMajorVersion")) {
                        m = methods[i];
                        break;
                    }
                }
                // The version getters are required, and a missing one throws FipsException instead
                // of reaching invoke.
                if (m == null) {
                    throw new FipsException("No TlsRsaPremasterSecretParameterSpec.getMajorVersion "
                                            + "method.");
                }
                final int majorVersion = ((Integer)m.invoke(spec, (Object[])null))
                    .intValue();

                // getMinorVersion method
                m = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getMinorVersion")) {
                        m = methods[i];
                        break;
                    }
                }
                if (m == null) {
                    throw new FipsException("No TlsRsaPremasterSecretParameterSpec.getMinorVer "
                                            + "method.");
                }

                final int minorVersion = ((Integer)m.invoke(spec, (Object[])null))
                    .intValue();

                // getEncodedSecret method
                m = null;
                // The encoded secret getter is optional. Without it the secret stays null and
                // engineGenerateKey generates a random one.
                byte[] encodedSecret = null;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("getEncodedSecret")) {
                        m = methods[i];
                        break;
                    }
                }
                if (m != null) {
                    encodedSecret = (byte[])m.invoke(spec, (Object[])null);
                }

                // Set up the TlsRsaPremasterSecretParams
                setParams(new TlsRsaPremasterSecretParams(majorVersion, minorVersion,
                        encodedSecret));

                // All is well
                return null;
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NullPointerException e) {
            } catch (Exception e) {
            }

            // We supply this message only
            return new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
        }
    }

    // Uses reflection to get the info out of the spec
    private void reflectParams(final AlgorithmParameterSpec spec)
        throws InvalidAlgorithmParameterException
    {
        // First check for the class
        Class clazz;
        try {
            // The vendor-specific internal spec class is tried first, then the class named below.
            // If neither loads, init fails.
            if (ByteArrays.isIbmJvm()) {
                clazz = Class.forName("ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec");
            } else {
                clazz = Class.forName("sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec");
            }
        } catch (ClassNotFoundException e1) {
            try {
                clazz = Class.forName("com.rsa.cryptoj.signature.TlsRsaPremasterSecretParams");
            } catch (ClassNotFoundException e2) {
                throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
            }
        }

        // Spec must be the right class
        if (!clazz.isInstance(spec)) {
            throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
        }


        // Read the spec's values reflectively with privileges
        final Object o = AccessController.doPrivileged(new ReflectionAction(spec, clazz));
        if (o != null) {
            // ReflectionAction returns only null or an InvalidAlgorithmParameterException.
            throw (InvalidAlgorithmParameterException)o;
        }

    }

    /**
     * Set the value of the <code>params</code> field.
     *
     * @param params
     *        a <code>TlsRsaPremasterSecretParams</code> to be
     *        populated.
     */

    void setParams(final TlsRsaPremasterSecretParams params)
    {
        this.params = params;
    }
}
