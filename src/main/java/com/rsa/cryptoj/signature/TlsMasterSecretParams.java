package com.rsa.cryptoj.signature;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Parameter specification for TlsMasterSecretKeyGenerator
 */
public class TlsMasterSecretParams
        implements AlgorithmParameterSpec
{
    private final SecretKey premasterSecret;

    private final int majorVersion;

    private final int minorVersion;

    private final byte[] clientRandom;

    private final byte[] serverRandom;

    private final byte[] extendedSessionHash;

    /**
     * The PRF fields hold null or 0 when the source spec had no such getters.
     */
    private String prfHashAlg;

    private int prfHashLength;

    private int prfBlockSize;

    private String cipherName;

    /**
     * Constructs a <code>TlsMasterSecretParams</code> object
     * and initializes it with the specified values.
     *
     * @param premasterSecret
     *            A <code>SecretKey</code> object containing the
     *            premaster secret.
     * @param clientRandom
     *            A <code>byte[]</code> containing the client's random
     *            value.
     * @param serverRandom
     *            A <code>byte[]</code> containing the server's random
     *            value.
     * @param prfHashAlg
     *            A <code>String</code> specifying the hash algorithm to use
     *            for the TLS pseudorandom function.
     * @param prfHashLength
     *            An <code>int</code> value specifying the output length of the
     *            hash algorithm used for the TLS pseudorandom function.
     * @param prfBlockSize
     *            An <code>int</code> value specifying the internal block size of
     *            the hash algorithm used for the TLS pseudorandom function.
     * @param cipherName
     *            A <code>String</code> specifying the cipher suite
     *            the client selected
     */
    public TlsMasterSecretParams(SecretKey premasterSecret,
              int majorVersion,
              int minorVersion,
              byte[] clientRandom,
              byte[] serverRandom,
              String prfHashAlg,
              int prfHashLength,
              int prfBlockSize,
              String cipherName)
    {
        // Non-extended form. It stores an empty session hash, which the generator treats as the
        // standard master secret.
        this(premasterSecret, majorVersion, minorVersion, clientRandom, serverRandom,
                new byte[0], prfHashAlg, prfHashLength, prfBlockSize, cipherName);
    }


    /**
     * Constructs a <code>TlsMasterSecretParams</code> object
     * and initializes it with the specified values.
     * @param premasterSecret
     *            A <code>SecretKey</code> object containing the
     *            premaster secret.
     * @param sessionHash
     *            A <code>byte[]</code> containing the session hash
     *            before the CLIENT_KEY_EXCHANGE message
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
    public TlsMasterSecretParams(SecretKey premasterSecret,
              int majorVersion,
              int minorVersion,
              byte[] sessionHash,
              String prfHashAlg,
              int prfHashLength,
              int prfBlockSize,
              String cipherName)
    {
        // Extended form. The randoms are stored as empty arrays because the session hash replaces
        // them as seed.
        this(premasterSecret, majorVersion, minorVersion, new byte[0], new byte[0],
                sessionHash, prfHashAlg, prfHashLength, prfBlockSize, cipherName);
    }


    /**
     * Shared constructor. The premaster secret must not be null, and both versions must lie in
     * 0..255. The randoms are cloned, so a null array throws NullPointerException, while a null
     * session hash becomes empty. Later changes to the caller's arrays do not reach this object.
     */
    private TlsMasterSecretParams(SecretKey premasterSecret,
               int majorVersion,
               int minorVersion,
               byte[] clientRandom,
               byte[] serverRandom,
               byte[] sessionHash,
               String prfHashAlg,
               int prfHashLength,
               int prfBlockSize,
               String cipherName)
    {
        if (premasterSecret == null) {
            throw new NullPointerException("premasterSecret must not be null.");
        }
        this.premasterSecret = premasterSecret;
        // The range check keeps major << 8 | minor unambiguous. With both in 0..255, 3 and 1 pack
        // only to 769.
        this.majorVersion = TlsMasterSecretParams
                .checkVersion(majorVersion);
        this.minorVersion = TlsMasterSecretParams
                .checkVersion(minorVersion);
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.extendedSessionHash = (sessionHash != null) ?
                sessionHash.clone() : new byte[0];
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
        this.cipherName = cipherName;
    }

    /**
     * Returns its argument so it can be used inline, and throws IllegalArgumentException outside
     * 0..255, for example for 256 or -1.
     */
    static int checkVersion(int version)
    {
        if (version < 0 || version > 255) {
            throw new IllegalArgumentException(
                    "Version must be between 0 and 255.");
        }
        return version;
    }

    /**
     * Returns the premaster secret.
     * @return the premaster secret
     */
    public SecretKey getPremasterSecret()
    {
        return premasterSecret;
    }

    /**
     * Returns the major version.
     * @return the major version
     */
    public int getMajorVersion()
    {
        return majorVersion;
    }

    /**
     * Returns the minor version.
     * @return the minor version
     */
    public int getMinorVersion()
    {
        return minorVersion;
    }

    /**
     * Returns the clientRandom.
     * @return the clientRandom
     */
    public byte[] getClientRandom()
    {
        // Returns a copy, so callers cannot alter the stored value. The other array getters do the
        // same.
        return clientRandom.clone();
    }

    /**
     * Returns the serverRandom.
     * @return the serverRandom
     */
    public byte[] getServerRandom()
    {
        return serverRandom.clone();
    }

    /**
     * Returns the extended session hash.
     * @return the extended session hash
     */
    public byte[] getExtendedMasterSecretSessionHash() { return extendedSessionHash.clone(); }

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

    /**
     * Returns the cipher name.
     * @return the cipher name
     */
    public String getCipherName()
    {
        return cipherName;
    }
}
