package com.rsa.jsafe.provider;

import java.security.Key;
import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * Wipes secrets once they are no longer needed. Null is ignored.
 */
public final class SensitiveData {

  private SensitiveData() {
  }

  public static void clear(final byte[] data) {
    if (data != null) {
      Arrays.fill(data, (byte) 0);
    }
  }

  /** Destroys a Destroyable key; a key that cannot be destroyed is left as it is. */
  public static void clear(final Key key) {
    if (key instanceof Destroyable) {
      try {
        ((Destroyable) key).destroy();
      } catch (DestroyFailedException e) {
        // Keys such as SecretKeySpec keep their default, failing destroy.
      }
    }
  }
}
