package com.rsa.cryptoj.signature;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Parameter specification for TlsPrfKeyGenerator
 */
public class TlsPrfParams
        implements AlgorithmParameterSpec
{
    private final SecretKey secret;

    private final String label;

    private final byte[] seed;

    private final int outputLength;

    /**
     * These hold null or 0 when not supplied, and TlsPrfKeyGenerator does not pass them to
     * computeSecret.
     */
    private String prfHashAlg;

    private int prfHashLength;

    private int prfBlockSize;

    /**
     * Constructs a <code>TlsPrfParams</code> object
     * and initializes it with the specified values.
     * @param secret
     *            A <code>SecretKey</code> object containing
     *            the secret.
     * @param label
     *            A <code>String</code> containing the label.
     * @param seed
     *            A <code>byte[]</code> containing the seed.
     * @param outputLength
     *            A <code>int</code> indicating the
     *                       length of the desired output.
     * @param prfHashAlg
     *            A <code>String</code> specifying the hash algorithm to use
     *            for the TLS pseudorandom function.
     * @param prfHashLength
     *            An <code>int</code> value specifying the output length of the
     *            hash algorithm used for the TLS pseudorandom function.
     * @param prfBlockSize
     *            An <code>int</code> value specifying the internal block size of
     *            the hash algorithm used for the TLS pseudorandom function.

     */
    public TlsPrfParams(SecretKey secret, String label, byte[] seed,
              int outputLength, String prfHashAlg,
              int prfHashLength, int prfBlockSize)
    {
        // Label and seed are required. Secret may be null, and the generator then passes null
        // secret bytes on.
        if (label == null || seed == null) {
            throw new NullPointerException("label and seed must not be null.");
        }
        // Zero or negative lengths are refused, so at least one byte of output is asked for.
        if (outputLength <= 0) {
            throw new IllegalArgumentException("outputLength must be positive.");
        }
        this.secret = secret;
        this.label = label;
        // The seed is copied here and again in getSeed, so neither the caller's array nor a
        // returned one can change the stored value.
        this.seed = seed.clone();
        this.outputLength = outputLength;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    /**
     * Returns the secret.
     * @return the secret
     */
    public SecretKey getSecret()
    {
        return secret;
    }

    /**
     * Returns the label.
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Returns the seed.
     * @return the seed
     */
    public byte[] getSeed()
    {
        return seed.clone();
    }

    /**
     * Returns the output length.
     * @return the output length
     */
    public int getOutputLength()
    {
        return outputLength;
    }

    /**
     * Returns the name of the hash alg for the TLS PRF
     * @return the name of the PRF hash alg. May be null if not
     * set.
     */
    public String getPRFHashAlg()
    {
        return prfHashAlg;
    }

    /**
     * Returns the hash length for the TLS PRF
     * @return the hash length for the TLS PRF. Zero is returned
     * if not set.
     */
    public int getPRFHashLength()
    {
        return prfHashLength;
    }

    /**
     * Returns the hash block size for the TLS PRF
     * @return the hash block size for the TLS PRF. Zero is
     * returned if not set.
     */
    public int getPRFBlockSize()
    {
        return prfBlockSize;
    }
}
