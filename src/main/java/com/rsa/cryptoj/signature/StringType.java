/*
 * Holds an ASN.1 character string type whose content octets are its text in the type's charset. A
 * tagged copy keeps that charset, and decoding turns the content into a StringValue.
 */
package com.rsa.cryptoj.signature;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 character string type, whose content is its string in the type's charset.
 */
public final class StringType extends AbstractAsnType {

  /**
   * 30 and 0x1E are the same number. UTF-16BE stores each character of the Basic Multilingual
   * Plane as two bytes.
   */
  public static final StringType BMP_STRING =
      new StringType(-1, 30, 0x1E, "BMPString", StandardCharsets.UTF_16BE);

  final Charset charset;

  private StringType(final int tagClass, final int tagNumber, final int universalTag,
      final String name, final Charset charset) {
    super(tagClass, tagNumber, universalTag, name);
    this.charset = charset;
  }

  @Override
  AsnType create(final int tagClass, final int tagNumber, final String name) {
    // Keeps the universal tag and the charset, so a retagged type still decodes its content the
    // same way.
    return new StringType(tagClass, tagNumber, universalTag, name, charset);
  }

  @Override
  AsnValue fromBytes(final byte[] content) {
    // With BMP_STRING, the content 0x00 0x41 gives "A".
    return new StringValue(this, new String(content, charset));
  }
}
