/*
 * Supplies fixed Diffie-Hellman groups read once from a bundled resource table, and checks whether
 * a given p, q and g form an accepted group. The static fields take consecutive entries from that
 * table during class initialization, so their declaration order is the table's layout. buildParams
 * turns a requested modulus size into a DHParams through the caller's KeyBuilder. isValidSafePrime
 * matches a candidate p and q against the stored groups for the listed sizes, and uses an
 * arithmetic test for every other size.
 */
package com.rsa.cryptoj.signature;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.KeyBuilder;

import java.math.BigInteger;

public class DhParamTable
{
    /**
     * Loaded when the class initializes, and every later field indexes into it. A table with fewer
     * than 27 entries throws an index exception during initialization, so the class cannot be
     * used.
     */
    private static final byte paramTable[][] = ResourceBytes.load("FixedDHParams.bin");

    /**
     * Cursor advanced by each field initializer below, which read indexes 0 to 26 in order.
     * Inserting, removing or reordering a declaration shifts every value after it.
     */
    private static int nextIndex = 0;
    private static final byte[] p1024 = paramTable[nextIndex++];
    private static final byte[] g1024 = paramTable[nextIndex++];
    private static final int length1024 = DataConverter.toInt(paramTable[nextIndex++]);
    private static final byte[] q1024 = paramTable[nextIndex++];
    /**
     * The alt pairs are read only by isValidSafePrime, as a second accepted group for each size;
     * buildParams never returns them.
     */
    private static final byte[] alt2048P = paramTable[nextIndex++];
    private static final byte[] alt2048Q = paramTable[nextIndex++];
    private static final byte[] alt3072P = paramTable[nextIndex++];
    private static final byte[] alt3072Q = paramTable[nextIndex++];
    private static final byte[] alt4096P = paramTable[nextIndex++];
    private static final byte[] alt4096Q = paramTable[nextIndex++];
    private static final byte[] alt6144P = paramTable[nextIndex++];
    private static final byte[] alt6144Q = paramTable[nextIndex++];
    private static final byte[] alt8192P = paramTable[nextIndex++];
    private static final byte[] alt8192Q = paramTable[nextIndex++];
    private static final byte[] p2048 = paramTable[nextIndex++];
    private static final byte[] q2048 = paramTable[nextIndex++];

    private static final byte[] p3072 = paramTable[nextIndex++];
    private static final byte[] q3072 = paramTable[nextIndex++];
    private static final byte[] p4096 = paramTable[nextIndex++];
    private static final byte[] q4096 = paramTable[nextIndex++];
    private static final byte[] p6144 = paramTable[nextIndex++];
    private static final byte[] q6144 = paramTable[nextIndex++];
    private static final byte[] p8192 = paramTable[nextIndex++];
    private static final byte[] q8192 = paramTable[nextIndex++];
    private static final byte[] p512 = paramTable[nextIndex++];
    private static final byte[] g512 = paramTable[nextIndex++];
    private static final int length512 = DataConverter.toInt(paramTable[nextIndex++]);
    /**
     * Single-byte generator 2, used by every group from 2048 bits up; zeroValue fills the length
     * argument for those same groups.
     */
    private static final byte[] generatorTwo = { 2 };
    private static final int zeroValue = 0;

    public static DHParams buildParams(KeyBuilder builder, int bits)
    {
        // Any size other than the seven listed, such as 1536, returns null, so callers must check
        // the result. Only 512 and 1024 take their generator and length from the table, and 512
        // passes no q.
        switch (bits) {
            case 512:
                return builder.newDHParams(p512, g512, null, length512);
            case 1024:
                return builder.newDHParams(p1024, g1024, q1024, length1024);
            case 2048:
                return builder.newDHParams(p2048, generatorTwo, q2048, zeroValue);
            case 3072:
                return builder.newDHParams(p3072, generatorTwo, q3072, zeroValue);
            case 4096:
                return builder.newDHParams(p4096, generatorTwo, q4096, zeroValue);
            case 6144:
                return builder.newDHParams(p6144, generatorTwo, q6144, zeroValue);
            case 8192:
                return builder.newDHParams(p8192, generatorTwo, q8192, zeroValue);
        }

        return null;
    }

    /*
     * For the fixed group sizes, p and q must match one of the stored groups; for any other
     * size, g must be 2 and q must equal (p - 1) / 2.
     */
    public static boolean isValidSafePrime(BigInteger p, BigInteger q, BigInteger g)
    {
        byte[] bP = DataConverter.toByteArray(p);
        byte[] bQ = DataConverter.toByteArray(q);

        // Only p's bit length picks the branch. For the five listed sizes g is never examined, and
        // a p and q that match no stored pair return false without reaching the arithmetic test.
        switch(p.bitLength()) {
            case 2048:
                return ((ByteArrays.areEqual(bP, p2048)) && (ByteArrays.areEqual(bQ, q2048)))
                        || ((ByteArrays.areEqual(bP, alt2048P)) && (ByteArrays.areEqual(bQ, alt2048Q)));

            case 3072:
                return ((ByteArrays.areEqual(bP, p3072)) && (ByteArrays.areEqual(bQ, q3072)))
                        || ((ByteArrays.areEqual(bP, alt3072P)) && (ByteArrays.areEqual(bQ, alt3072Q)));

            case 4096:
                return ((ByteArrays.areEqual(bP, p4096)) && (ByteArrays.areEqual(bQ, q4096)))
                        || ((ByteArrays.areEqual(bP, alt4096P)) && (ByteArrays.areEqual(bQ, alt4096Q)));

            case 6144:
                return ((ByteArrays.areEqual(bP, p6144)) && (ByteArrays.areEqual(bQ, q6144)))
                        || ((ByteArrays.areEqual(bP, alt6144P)) && (ByteArrays.areEqual(bQ, alt6144Q)));

            case 8192:
                return ((ByteArrays.areEqual(bP, p8192)) && (ByteArrays.areEqual(bQ, q8192)))
                        || ((ByteArrays.areEqual(bP, alt8192P)) && (ByteArrays.areEqual(bQ, alt8192Q)));
        }

        // Worked case: p = 23, q = 11 and g = 2 give (23 - 1) / 2 = 11, so the result is true.
        BigInteger two = BigInteger.valueOf(2);

        BigInteger sq = p.subtract(BigInteger.ONE).divide(two);

        return ((g.compareTo(two) == 0) && (sq.compareTo(q) == 0));
    }
}
