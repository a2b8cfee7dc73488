package com.rsa.cryptoj.signature;

import java.util.Date;

/**
 * An entry in a key store, identified by an alias and a key identifier.
 */
public interface StoreEntry {

  /**
   * Get the creation date of this entry.
   * 
   * @return The creation date of this entry
   */
  Date getCreationDate();

  /**
   * Get this entry's key identifier.
   * 
   * @return The key identifier of this entry
   */
  KeyIdentifier getKeyIdentifier();

  /**
   * Get this entry's alias.
   * 
   * @return The alias of this entry
   */
  String getAlias();
}
