package com.rsa.cryptoj.signature;

import com.rsa.crypto.Key;
import com.rsa.crypto.Signature;

/**
 * Wipes the sensitive data of module objects. Null is ignored.
 */
final class ObjectCleaner {

  static final ObjectCleaner INSTANCE = new ObjectCleaner();

  private ObjectCleaner() {
  }

  void clear(final Object o) {
    if (o instanceof Signature) {
      ((Signature) o).clearSensitiveData();
    } else if (o instanceof Key) {
      ((Key) o).clearSensitiveData();
    }
  }
}
