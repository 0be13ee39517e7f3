/*
 * A seeded 32-bit hash of a byte array, used to derive a filter's bit indexes. Two functions are
 * available, chosen by HashType: Bob Jenkins' lookup3 (hashlittle) and Austin Appleby's
 * MurmurHash2. The HashType ordinal is what a filter file stores, so the constants keep their
 * order: JENKINS is 0 and MURMUR is 1. Bytes are read little-endian as unsigned values, so the
 * same input gives the same hash on every platform.
 */
package com.zoho.security.amw.scanner.reputation;

public abstract class Hash {

    public enum HashType {
        JENKINS, MURMUR
    }

    private static final Hash JENKINS = new JenkinsHash();
    private static final Hash MURMUR = new MurmurHash();

    public static Hash getInstance(HashType type) {
        switch (type) {
            case JENKINS:
                return JENKINS;
            case MURMUR:
                return MURMUR;
            default:
                throw new IllegalArgumentException("Unknown hash type: " + type);
        }
    }

    /**
     * @param initval the seed; chaining each result in as the next seed gives a series of
     *                independent-looking values for one key
     */
    public abstract int hash(byte[] bytes, int initval);

    private static int unsignedByte(byte[] bytes, int i) {
        return bytes[i] & 0xff;
    }

    /** lookup3 hashlittle over the whole array. */
    private static final class JenkinsHash extends Hash {

        @Override
        public int hash(byte[] k, int initval) {
            int length = k.length;
            int a = 0xdeadbeef + length + initval;
            int b = a;
            int c = a;
            int offset = 0;
            while (length > 12) {
                a += littleEndianInt(k, offset);
                b += littleEndianInt(k, offset + 4);
                c += littleEndianInt(k, offset + 8);
                // mix
                a -= c; a ^= Integer.rotateLeft(c, 4); c += b;
                b -= a; b ^= Integer.rotateLeft(a, 6); a += c;
                c -= b; c ^= Integer.rotateLeft(b, 8); b += a;
                a -= c; a ^= Integer.rotateLeft(c, 16); c += b;
                b -= a; b ^= Integer.rotateLeft(a, 19); a += c;
                c -= b; c ^= Integer.rotateLeft(b, 4); b += a;
                length -= 12;
                offset += 12;
            }
            if (length == 0) {
                return c;
            }
            // The last 1-12 bytes: byte j of the block goes into a, b or c at shift 8 * (j % 4).
            for (int j = length - 1; j >= 0; j--) {
                int v = unsignedByte(k, offset + j) << (8 * (j % 4));
                if (j >= 8) {
                    c += v;
                }
                else if (j >= 4) {
                    b += v;
                }
                else {
                    a += v;
                }
            }
            // final
            c ^= b; c -= Integer.rotateLeft(b, 14);
            a ^= c; a -= Integer.rotateLeft(c, 11);
            b ^= a; b -= Integer.rotateLeft(a, 25);
            c ^= b; c -= Integer.rotateLeft(b, 16);
            a ^= c; a -= Integer.rotateLeft(c, 4);
            b ^= a; b -= Integer.rotateLeft(a, 14);
            c ^= b; c -= Integer.rotateLeft(b, 24);
            return c;
        }
    }

    /** 32-bit MurmurHash2. */
    private static final class MurmurHash extends Hash {

        private static final int M = 0x5bd1e995;
        private static final int R = 24;

        @Override
        public int hash(byte[] data, int seed) {
            int length = data.length;
            int h = seed ^ length;
            int offset = 0;
            for (; length - offset >= 4; offset += 4) {
                int k = littleEndianInt(data, offset);
                k *= M;
                k ^= k >>> R;
                k *= M;
                h *= M;
                h ^= k;
            }
            int left = length - offset;
            if (left > 0) {
                for (int j = left - 1; j >= 0; j--) {
                    h ^= unsignedByte(data, offset + j) << (8 * j);
                }
                h *= M;
            }
            h ^= h >>> 13;
            h *= M;
            h ^= h >>> 15;
            return h;
        }
    }

    private static int littleEndianInt(byte[] bytes, int offset) {
        return unsignedByte(bytes, offset)
                | unsignedByte(bytes, offset + 1) << 8
                | unsignedByte(bytes, offset + 2) << 16
                | unsignedByte(bytes, offset + 3) << 24;
    }
}
