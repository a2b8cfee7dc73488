package com.rsa.cryptoj.signature;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * This class is the base class for all JSAFE Signature algorithm implementations.
 * </p>
 * It provides a generic implementation of all abstract methods.
 * 
 * 
 */
public abstract class JsafeSignature extends Signature implements Cloneable {

    private static final String NULL_KEY_MESSAGE   = "Key is null.";
    private static final String DEPRECATED_MESSAGE = "JSAFE provider does not support deprecated methods.";
    
    final CryptoProvider config;
    String algorithm;
    CryptoModule module;
    
    com.rsa.crypto.Signature signature;
    Key key;
    SecureRandom random;
    
    /**
     * Constructor for a Signature backed by a JSAFE algorithm.
     * 
     * @param algorithm
     *            the algorithm name used to create the signature in the crypto module
     * @param javaAlgorithm
     *            the algorithm name reported by this Signature
     * @param config
     *            the provider configuration
     * @param services
     *            the services to search for an implementation when no module is given; may be null
     * @param module
     *            the crypto module to use; may be null
     */
    public JsafeSignature(final String algorithm, final String javaAlgorithm, final CryptoProvider config, 
        final List<CryptoService> services, final CryptoModule module) {
        
        super(javaAlgorithm);
        this.algorithm = algorithm;
        this.config = config;
        
        // Extract signature instance, given the module 
        if(module != null) {
            this.module = module;            
            this.signature = this.module.newSignature(algorithm);
        } else if(services != null) {
            // One-element array used as an out-parameter so DigestFactory can report which module
            // supplied the signature.
            final CryptoModule[] moduleHolder = new CryptoModule[1];
            this.signature = DigestFactory.newSignature(algorithm, config, services, moduleHolder);
            this.module = moduleHolder[0];
        }
    }
    
    /**
     * Sets the signature engine parameters.
     * 
     * @param params
     *            the AlgorithmParameterSpec to set.
     * 
     * @exception InvalidAlgorithmParameterException
     *                - if the parameter is invalid.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) 
        throws InvalidAlgorithmParameterException {
        // A TLS marker spec is never passed to applyParameter; it only clears the engine object
        // and the converted key, so init must follow before further use.
        if(params instanceof TlsSpecMarker) {
            resetState();
        } else {
            applyParameter(params);
        }
    }
    
    /**
     * Hook for subclasses to apply algorithm-specific parameters.
     * 
     * @param params
     * @throws InvalidAlgorithmParameterException
     */
    protected void applyParameter(final AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException {
    }
    
    /**
     * Initializes this Signature for signing with the given PrivateKey.
     * 
     * @param prvKey
     *            the PrivateKey that contains the private key to sign with.
     * @param sr
     *            the SecureRandom to use, or null.
     * 
     * @exception InvalidKeyException
     *                if the key is invalid.
     */
    @Override
    public void engineInitSign(final PrivateKey prvKey, final java.security.SecureRandom sr)
        throws InvalidKeyException {
        if(prvKey == null) {
            throw new InvalidKeyException(NULL_KEY_MESSAGE);
        } else if(signature == null) {
            throw new IllegalStateException("setParameter(AlgorithmParameterSpec) has not been called beforehand.");
        }

        // Reset key
        ObjectCleaner.INSTANCE.clear(this.key);
        // Conversion stores any converted key in this.key before the checks run, so it is recorded
        // for clearing even if a later check throws.
        try {
            final com.rsa.crypto.PrivateKey userKey = toNativePrivateKey(prvKey);
            ModuleChecks.check(SIGN, module, userKey);
            ModuleChecks.check(SIGN, module, algorithm);
            checkKey(userKey);
            
            // The random is obtained only after the key and algorithm checks pass; a null sr is
            // handed to RandomFactory as is.
            this.random = RandomFactory.getRandom(sr, config);

            signature.initSign(userKey, createInputParams(), this.random);
        } catch (CryptoException e) {
            throw new InvalidKeyException("Invalid key: " + e.getMessage());
        }
    }

    /**
     * Hook for subclasses to reject a converted key; it runs after conversion and before the
     * engine is initialized, in both sign and verify.
     */
    void checkKey(Key key) {
    }

    @Override
    protected void engineInitSign(PrivateKey prvKey) 
        throws InvalidKeyException {
        // Same as the two-argument form with a null SecureRandom.
        engineInitSign(prvKey, null);
    }
    
    /**
     * Initializes this Signature for verification with the given PublicKey.
     * 
     * @param pubKey
     *            the PublicKey that encapsulates the verification key (public key).
     * 
     * @exception InvalidKeyException
     *                if the key is invalid.
     */
    @Override
    public void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
        if(pubKey == null) {
            throw new InvalidKeyException(NULL_KEY_MESSAGE);
        } else if(signature == null) {
            throw new IllegalStateException("setParameter(AlgorithmParameterSpec) has not been called beforehand.");
        }
        
        // Reset key
        ObjectCleaner.INSTANCE.clear(this.key);

        try {
            final com.rsa.crypto.PublicKey userKey = toNativePublicKey(pubKey);
            checkKey(userKey);
            signature.initVerify(userKey, createInputParams());
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid key: " + e.getMessage());
        }
    }

    /**
     * Clears the signature object and the converted key.
     */
    public void resetState() {
        ObjectCleaner.INSTANCE.clear(signature);
        ObjectCleaner.INSTANCE.clear(key);
    }

    /**
     * Returns the algorithm name used when converting keys.
     * 
     * @return the algorithm name
     */
    abstract String algorithmName();

    /**
     * @return the input parameters that disable blinding, or null when not required
     */
    AlgInputParams createInputParams() {
        AlgInputParams inputParams = null;
        
        // Returns null unless blinding is disabled, in which case it builds params from
        // this.module with blinding set to 0.
        if (FipsSettings.isBlindingDisabledValue()) {
            inputParams = this.module.newAlgInputParams();
            inputParams.set("blinding", 0);

        }
        return inputParams;
    }

    /**
     * Converts the given public key into a key of the crypto module.
     * 
     * @param pubKey
     * @return the module public key
     * @throws InvalidKeyException
     */
    com.rsa.crypto.PublicKey toNativePublicKey(final PublicKey pubKey) throws InvalidKeyException {
        // A null result means no conversion was done: the key is used as is and must then be a
        // JsafePublicKey. this.key is then null, so the caller's key object is not recorded for
        // clearing.
        final Key k = KeyConverter.convert(pubKey, algorithmName(), module);
        this.key = k;
        
        final com.rsa.crypto.PublicKey key;
        if(k == null) {
            key = ((JsafePublicKey) pubKey).getCryptoKey();
        } else {
            key = (com.rsa.crypto.PublicKey) k;
        }
        
        return key;
    }
    
    /**
     * Converts the given private key into a key of the crypto module.
     * 
     * @param pkey
     * @return the module private key
     * @throws InvalidKeyException
     */
    com.rsa.crypto.PrivateKey toNativePrivateKey(final PrivateKey pkey) throws InvalidKeyException {
        // As with public keys, a null result requires a JsafePrivateKey, and this.key is left
        // null.
        final Key k = KeyConverter.convert(pkey, algorithmName(), module);
        this.key = k;
        
        final com.rsa.crypto.PrivateKey key;
        if(k == null) {
            key = ((JsafePrivateKey) pkey).getCryptoKey();
        } else {
            key = (com.rsa.crypto.PrivateKey) k;
        }
        
        return key;
    }
    
    /**
     * Updates the data for signing or verification.
     * 
     * @param b
     *            the byte (octet) to sign or verify.
     * 
     * @exception SignatureException
     *                if there was a signature exception
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        // Wraps the byte so the single-byte and array paths share one code path: offset 0, length
        // 1.
        engineUpdate(new byte[] { b }, 0, 1);
    }
    
    /**
     * Updates the data for signing or verification ({@link java.security.Signature#update(byte[], int, int)}).
     * 
     * @param b
     *            the content to sign or verify.
     * @param off
     *            the offset into the specified content.
     * @param len
     *            the length of data to sign or verify.
     * 
     * @exception SignatureException
     *                if there was a signature exception
     */
    @Override
    public void engineUpdate(byte b[], int off, int len) throws SignatureException {
        try {
            signature.update(b, off, len);
        } catch (com.rsa.crypto.SignatureException e) {
            // Only the message is carried into the JCA exception type.
            throw new SignatureException(e.getMessage());
        }
    }
    
    /**
     * Generates a signature over the previously computed data.
     * 
     * 
     * @return a byte array containing the generated signature.
     * 
     * @exception SignatureException
     *                if there was a signature exception
     */
    @Override
    public byte[] engineSign() throws SignatureException {
        try {
            return signature.sign();
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }
    
    /**
     * Verifies the given signature over the previously computed data.
     * 
     * @param sig
     *            a byte array containing the signature to verify.
     * @return a boolean indicating if the signature has been verified
     * @exception SignatureException
     *                - if there was a signature exception
     */
    @Override
    public boolean engineVerify(byte[] sig) throws SignatureException {
        try {
            return signature.verify(sig);
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    
    /**
     * Get the parameters used with this Signature object.
     * 
     * @return always null.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Null is returned regardless of any parameters applied through engineSetParameter.
        return null;
    }
    
    /**
     * Not supported.
     * 
     * @param param
     *            the String code of the parameter requested.
     * @return never returns.
     * 
     * @exception InvalidParameterException
     *                - always.
     */
    @Deprecated
    @Override
    protected Object engineGetParameter(final String param) 
        throws InvalidParameterException {
        throw new InvalidParameterException(DEPRECATED_MESSAGE);
    }
    
    /**
     * Not supported.
     * 
     * @param param
     *            the String code of the parameter to set.
     * @param value
     *            the Object representing the parameter value.
     * 
     * @exception InvalidParameterException
     *                - always.
     */
    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException(DEPRECATED_MESSAGE);
    }
    
    /**
     * Create a copy of this Signature object that can be executed independently.
     * 
     * @return an Object containing the current state of this Signature.
     * 
     * @exception CloneNotSupportedException
     *                if this Signature cannot be cloned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        JsafeSignature copy;
        try {
            // The shallow copy shares config, module, key and random with the original; only the
            // engine object is duplicated, which lets both instances update and sign
            // independently.
            copy = (JsafeSignature) super.clone();
            copy.signature = (com.rsa.crypto.Signature) this.signature.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone() is not expected to throw.
            throw new Error("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
        
        return copy;
    }
}
