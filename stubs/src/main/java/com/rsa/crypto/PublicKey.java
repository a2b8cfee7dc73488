/*
 * Stand-in for the crypto module (JCM): a public key held by the module.
 */
package com.rsa.crypto;

public interface PublicKey extends Key {
}
