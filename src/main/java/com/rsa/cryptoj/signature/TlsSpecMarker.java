package com.rsa.cryptoj.signature;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A parameter spec that only marks a reset: signatures drop their state and the TLS generators
 * ignore it.
 */
public interface TlsSpecMarker extends AlgorithmParameterSpec {
}
