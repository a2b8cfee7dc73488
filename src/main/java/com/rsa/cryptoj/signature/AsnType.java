package com.rsa.cryptoj.signature;

/**
 * An ASN.1 type, which decodes DER into an AsnValue and builds values from Java objects.
 */
public interface AsnType {

  /** The same type, explicitly tagged with tag (see AsnCodec.tag). */
  AsnType tagged(int tag);
}
