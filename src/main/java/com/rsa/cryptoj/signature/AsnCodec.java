package com.rsa.cryptoj.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * DER decoding and encoding of ASN.1 values, by schema name (see PkcsSchemas) or by type. Tags
 * take the low-number form: one identifier octet.
 */
final class AsnCodec {

  private static final String TRUNCATED = "Truncated or malformed DER element.";

  private AsnCodec() {
  }

  static AsnValue decode(final String schemaName, final byte[] bytes, final int offset) {
    return decodeAs(PkcsSchemas.get(schemaName), bytes, offset);
  }

  /** Decodes the element that starts at offset; bytes after it are ignored. */
  static AsnValue decodeAs(final AsnType type, final byte[] bytes, final int offset) {
    if (bytes == null) {
      throw new AsnException("No DER to decode.");
    }
    return ((AbstractAsnType) type).decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset));
  }

  static AsnValue encode(final String schemaName, final Object value) {
    return encodeAs(PkcsSchemas.get(schemaName), value);
  }

  /** The value of type built from value (see the types' fromObject). */
  static AsnValue encodeAs(final AsnType type, final Object value) {
    return ((AbstractAsnType) type).fromObject(value);
  }

  static byte[] encodeDer(final AsnValue value) {
    return value.getEncoded();
  }

  /** The context-specific tag [n], for tagged, withTag and withTagImplicit. */
  static int tag(final int n) {
    return 0x80 | n;
  }

  /**
   * The bytes of the next DER element in the stream. Malformed or truncated input throws
   * AsnException; IOException comes only from the stream itself.
   */
  static byte[] readElement(final InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(next(in));
    final int first = next(in);
    out.write(first);
    for (int i = 0x80; i < first && i < 0x84; i++) {
      out.write(next(in));
    }
    int remaining = length(ByteBuffer.wrap(out.toByteArray()));
    final byte[] buffer = new byte[8192];
    while (remaining > 0) {
      final int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
      if (n < 0) {
        throw new AsnException(TRUNCATED);
      }
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  private static int next(final InputStream in) throws IOException {
    final int b = in.read();
    if (b < 0) {
      throw new AsnException(TRUNCATED);
    }
    return b;
  }

  /** The bytes of the next element in the buffer, which moves past it. */
  static byte[] readElement(final ByteBuffer in) {
    final int start = in.position();
    final int length = skipHeader(in);
    final byte[] der = new byte[in.position() - start + length];
    in.position(start);
    in.get(der);
    return der;
  }

  /** Moves past one tag and length; returns the length, which the buffer holds. */
  static int skipHeader(final ByteBuffer in) {
    final int length = length(in);
    if (length > in.remaining()) {
      throw new AsnException(TRUNCATED);
    }
    return length;
  }

  private static int length(final ByteBuffer in) {
    try {
      if ((in.get() & 0x1F) == 0x1F) {
        throw new AsnException("High tag numbers are not supported.");
      }
      final int first = in.get() & 0xFF;
      if (first < 0x80) {
        return first;
      }
      int length = 0;
      for (int i = 0x80; i < first; i++) {
        length = length << 8 | in.get() & 0xFF;
      }
      // Indefinite (0x80) and over-long lengths are not DER.
      if (first == 0x80 || first > 0x84 || length < 0) {
        throw new AsnException(TRUNCATED);
      }
      return length;
    } catch (BufferUnderflowException e) {
      throw new AsnException(TRUNCATED);
    }
  }

  /** The content octets of the next element, which must carry identifier. */
  static byte[] readContent(final ByteBuffer in, final int identifier) {
    if (!in.hasRemaining() || (in.get(in.position()) & 0xFF) != identifier) {
      throw new AsnException("Expected tag 0x" + Integer.toHexString(identifier) + ".");
    }
    final byte[] content = new byte[skipHeader(in)];
    in.get(content);
    return content;
  }

  /** The DER element with identifier octet identifier and content octets content. */
  static byte[] element(final int identifier, final byte[] content) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
    out.write(identifier);
    if (content.length < 0x80) {
      out.write(content.length);
    } else {
      final int count = (39 - Integer.numberOfLeadingZeros(content.length)) / 8;
      out.write(0x80 | count);
      for (int i = count - 1; i >= 0; i--) {
        out.write(content.length >>> 8 * i);
      }
    }
    out.write(content, 0, content.length);
    return out.toByteArray();
  }
}
