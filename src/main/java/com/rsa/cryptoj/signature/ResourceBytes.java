/*
 * Loads a class-path resource into byte arrays in file order. A missing resource or a read error
 * becomes IllegalStateException, and an empty resource gives an empty array.
 */
package com.rsa.cryptoj.signature;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a resource beside this class that holds byte arrays, each a 4-byte big-endian length
 * followed by that many bytes.
 */
final class ResourceBytes {

  private ResourceBytes() {
  }

  static byte[][] load(final String name) {
    // Resolved relative to this class's package unless the name starts with "/".
    final InputStream stream = ResourceBytes.class.getResourceAsStream(name);
    if (stream == null) {
      throw new IllegalStateException("Missing resource " + name);
    }
    final List<byte[]> entries = new ArrayList<byte[]>();
    try (DataInputStream in = new DataInputStream(stream)) {
      while (true) {
        final int length;
        try {
          // End of stream while reading a length ends the loop, and so does a tail of fewer than
          // four bytes.
          length = in.readInt();
        } catch (EOFException e) {
          break;
        }
        final byte[] entry = new byte[length];
        // When an entry is cut short, the EOFException from readFully is not caught here; it
        // reaches the outer catch and fails the load.
        in.readFully(entry);
        entries.add(entry);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read resource " + name, e);
    }
    return entries.toArray(new byte[entries.size()][]);
  }
}
