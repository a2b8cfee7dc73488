/*
 * Stand-in for the crypto module (JCM): named parameters handed to an algorithm.
 */
package com.rsa.crypto;

import java.util.HashMap;
import java.util.Map;

public final class AlgInputParams {

  private final Map<String, Object> values = new HashMap<String, Object>();

  public void set(String name, Object value) {
    values.put(name, value);
  }

  public Object get(String name) {
    return values.get(name);
  }
}
