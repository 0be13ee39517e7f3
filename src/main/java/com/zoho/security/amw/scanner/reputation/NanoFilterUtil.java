/*
 * Turns a key into the bit indexes a filter sets or tests. Each index comes from one hash of the
 * key's bytes, seeded with the previous hash (the first with 0), reduced to 0..vectorSize-1.
 * Inserting and testing must use the same hash, count and vector size to get the same indexes.
 */
package com.zoho.security.amw.scanner.reputation;

public final class NanoFilterUtil {

    private NanoFilterUtil() {
    }

    public static int[] hash(Hash hash, byte[] key, int numberOfHashFunction, int vectorSize) {
        if (vectorSize <= 0) {
            throw new IllegalArgumentException("Vector size must be positive, got: " + vectorSize);
        }
        int[] indexes = new int[numberOfHashFunction];
        int seed = 0;
        for (int i = 0; i < numberOfHashFunction; i++) {
            seed = hash.hash(key, seed);
            // The remainder lies in (-vectorSize, vectorSize), so its absolute value is an index.
            indexes[i] = Math.abs(seed % vectorSize);
        }
        return indexes;
    }
}
