package com.rsa.cryptoj.signature;

/**
 * A public key that already holds its crypto-module key.
 */
public interface JsafePublicKey extends java.security.PublicKey {

  com.rsa.crypto.PublicKey getCryptoKey();
}
