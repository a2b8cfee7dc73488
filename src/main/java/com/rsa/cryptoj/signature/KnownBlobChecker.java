/*
 * Reads the first 24 bytes of a stream as three big-endian longs. It reports whether, for any row
 * of the prefix table, each word ANDed with that row's masks equals the row's values. The stream
 * is left 24 bytes further on, and a stream shorter than 24 bytes makes readLong throw
 * EOFException.
 */
package com.rsa.cryptoj.signature;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Checks whether the first 24 bytes of a stream match, under a mask, one of a fixed set of known
 * prefixes.
 */
public class KnownBlobChecker {


  public static boolean matchesKnownBlob(DataInputStream input) throws IOException {
    
    // Row i here pairs with row i of prefixMasks, so both tables need the same number of rows and
    // three words per row.
    long[][] knownBlobPrefixes = {
        { 3495356260826546992L, -9079256822855334328L, -8721487855316000640L },
        { 3458766717192241158L, 660487941423303937L, 504860555169759232L },
        { 3495074794423136385L, 1698928106440439L, 937037901038944260L },
        { 3495356260826546992L, -9151307806378932090L, -644858042040418048L },
        { 3495637735769768195L, 3495356260894190214L, 5226136052833911200L },
        { 3495637735769768195L, 3495637735770032426L, -8770611878670825727L },
        { 3495919210746348033L, 229827617019135497L, 3064216340979843335L },
        { 3495919210746348033L, 229828716530761734L, 660487941423303937L }
    };
     
    long[][] prefixMasks = {
        { -281470681743361L, -72056494526300161L, -16L },
        { -71776119061282561L, -1L, -1095233437696L },
        { -280375465082881L, 72057594037927935L, -65281L },
        { -281470681743361L, -71776119061217281L, -256L },
        { -281474959933441L, -281470681743361L, -1L },
        { -281474959933441L, -281474959933441L, -1L },
        { -281474976645121L, -1099511562241L, -1L },
        { -281474976645121L, -1099511627521L, -1L }
    };
    
    // We only need to read the first 24 bytes of the input stream
    long word0 = input.readLong();
    // The reads must stay in this order: word0 covers bytes 0 to 7, word1 bytes 8 to 15 and word2
    // bytes 16 to 23.
    long word1 = input.readLong();
    long word2 = input.readLong();
    
    boolean matchFound = false;
    
    // Rows are tried in order, and the first full match ends the loop. A mask word of -1 requires
    // that whole word to match exactly, while zero bits in a mask let those input bits vary.
    for (int i = 0; i < knownBlobPrefixes.length; i++) {
      if ((knownBlobPrefixes[i][0] == (word0 & prefixMasks[i][0]))
          && (knownBlobPrefixes[i][1] == (word1 & prefixMasks[i][1]))
          && (knownBlobPrefixes[i][2] == (word2 & prefixMasks[i][2]))) {
        matchFound = true;
        break;
      }
    }
    
    return matchFound;
  }
}
