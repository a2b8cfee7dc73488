package com.rsa.cryptoj.signature;

/**
 * A private key that already holds its crypto-module key.
 */
public interface JsafePrivateKey extends java.security.PrivateKey {

  com.rsa.crypto.PrivateKey getCryptoKey();
}
