/*
 * Stand-in for the crypto module (JCM): a private key held by the module.
 */
package com.rsa.crypto;

public interface PrivateKey extends Key {
}
