package com.rsa.cryptoj.signature;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A parameter spec that only marks a reset: signatures drop their state and the TLS generators
 * drop their spec, so they must be initialized again before they generate.
 */
public interface TlsSpecMarker extends AlgorithmParameterSpec {
}
