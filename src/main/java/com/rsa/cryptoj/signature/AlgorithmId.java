package com.rsa.cryptoj.signature;

/**
 * An AlgorithmIdentifier read: its OID (known or not), the OID's name and its parameters.
 */
final class AlgorithmId {

  private final PkcsOid oid;
  private final AsnValue parameters;

  AlgorithmId(final AsnValue algorithmIdentifier) {
    this.oid = PkcsOid.forOid((OidValue) algorithmIdentifier.get("algorithm"));
    this.parameters = algorithmIdentifier.get("parameters");
  }

  PkcsOid getOid() {
    return oid;
  }

  /** The name from PkcsOid's table, or null for an unknown OID. */
  String getName() {
    return oid.getName();
  }

  /** The parameters' DER, or null when they are absent. */
  byte[] getParameters() {
    return parameters == null ? null : parameters.getEncoded();
  }
}
