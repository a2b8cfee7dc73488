/*
 * Names the two kinds of store entry: key entries and certificate entries.
 */
package com.rsa.cryptoj.signature;

public enum EntryKind {
  KEY_ENTRY, CERT_ENTRY;
}
