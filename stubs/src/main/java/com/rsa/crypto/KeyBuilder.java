/*
 * Stand-in for the crypto module (JCM): makes module keys and parameters from their encoded
 * values (unsigned big-endian integers).
 */
package com.rsa.crypto;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public final class KeyBuilder {

  KeyBuilder() {
  }

  public PublicKey newRSAPublicKey(byte[] modulus, byte[] publicExponent) {
    return new RsaKey(new RSAKeyParameters(false, toInt(modulus), toInt(publicExponent)));
  }

  public PrivateKey newRSAPrivateKey(byte[] modulus, byte[] privateExponent) {
    return new RsaKey(new RSAKeyParameters(true, toInt(modulus), toInt(privateExponent)));
  }

  public PrivateKey newRSAPrivateCrtKey(byte[] modulus, byte[] publicExponent,
      byte[] privateExponent, byte[] primeP, byte[] primeQ, byte[] exponentP, byte[] exponentQ,
      byte[] coefficient) {
    return new RsaKey(new RSAPrivateCrtKeyParameters(toInt(modulus), toInt(publicExponent),
        toInt(privateExponent), toInt(primeP), toInt(primeQ), toInt(exponentP), toInt(exponentQ),
        toInt(coefficient)));
  }

  public DHParams newDHParams(byte[] p, byte[] g, byte[] q, int maxExponentLength) {
    return new DHParams(p, g, q, maxExponentLength);
  }

  private static BigInteger toInt(byte[] value) {
    return new BigInteger(1, value);
  }

  /** An RSA key of either kind over BouncyCastle's key parameters. */
  static final class RsaKey implements PublicKey, PrivateKey {

    private RSAKeyParameters params;

    RsaKey(RSAKeyParameters params) {
      this.params = params;
    }

    RSAKeyParameters getParams() {
      if (params == null) {
        throw new CryptoException("Key has been cleared.");
      }
      return params;
    }

    @Override
    public String getAlg() {
      return "RSA";
    }

    @Override
    public int getKeySize() {
      return getParams().getModulus().bitLength();
    }

    @Override
    public void clearSensitiveData() {
      params = null;
    }
  }
}
