/*
 * Stores string keys in a fixed-size bit vector so membership can be tested without keeping the
 * keys. False positives are possible, but false negatives are not. A filter is either sized from
 * an expected capacity and a target false-positive rate, or loaded from a file written by
 * exportFilter. insert and contains both turn a key into numberOfHashFunction bit indexes through
 * NanoFilterUtil.hash, then set or test those bits. The file holds a header (version, hash count,
 * hash type ordinal, vector size) followed by the bits packed eight per byte, and loading
 * validates the header before allocating the bit buffer.
 */
package com.zoho.security.amw.scanner.reputation;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple space efficient probabilistic threat intel store.
 */
public class BloomFilter implements Filter {
    private static final Logger LOGGER = Logger.getLogger(BloomFilter.class.getName());
    private static final int VERSION = -1;
    private static final int MAX_HASH_FUNCTIONS = 13;
    private static final int MAX_CAPACITY = 100_000_000;
    /**
     * Indexed by bitIndex 0 to 7 to pick the single bit that stands for vector position i inside a
     * packed byte, in both write and readFields.
     */
    private static final byte[] BITVALUES = new byte[]{0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80};

    public enum DetectionPercentage {

        NINETY_NINE_POINT_NINE(0.001), NINETY_NINE_POINT_NINE_NINE(0.0001);

        private final double rate;

        DetectionPercentage(double rate) {
            this.rate = rate;
        }

        public double getRate() {
            return rate;
        }
    }

    /**
     * Largest vector any supported rate can produce at MAX_CAPACITY; readMetaFields uses it as the
     * upper bound for a stored size, so a file cannot make readFields allocate more than the
     * sizing constructor ever would.
     */
    private static final int MAX_VECTOR_SIZE = Arrays.stream(BloomFilter.DetectionPercentage.values()).mapToInt(detections -> BloomFilter.optimalNumOfBits(MAX_CAPACITY, detections.getRate())).max().getAsInt();

    protected BitSet bits;
    protected int maxCapacity;
    protected int vectorSize;
    protected Hash hashAlgorithm;
    protected int numberOfHashFunction;
    protected Hash.HashType hashType;
    /**
     * Set only by the sizing constructor; the file format stores neither this nor maxCapacity, so
     * filters built by read or from a path leave both unset.
     */
    protected BloomFilter.DetectionPercentage detectionPercentage;

    /**
     * Create an empty BloomFilter.
     */
    private BloomFilter() {
    }

    public static BloomFilter read(Path filterPath) throws IOException {
        BloomFilter bf = new BloomFilter();
        bf.readFields(filterPath);
        return bf;
    }

    /**
     * An IOException here is logged and rethrown unchecked, so no partly loaded filter is returned.
     */
    public BloomFilter(String filterPath) {
        importFilter(filterPath);
    }

    /**
     * Initialize BloomFilter.
     *
     * @param maxCapacity        Maximum size of elements that is expected to be inserted.
     * @param hashType           Type of the hash algorithm to use.
     * @param detectionPercentage Percentage of inputs detected that are actually in the set.
     */
    public BloomFilter(int maxCapacity, final Hash.HashType hashType, final DetectionPercentage detectionPercentage) {
        this.maxCapacity = maxCapacity;

        if (this.maxCapacity > MAX_CAPACITY) {
            throw new IllegalArgumentException("Max allowed capacity is " + MAX_CAPACITY);
        }

        this.detectionPercentage = detectionPercentage;
        // Worked example: capacity 1000 at rate 0.001 gives -1000 × ln 0.001 / (ln 2)² ≈ 14377
        // bits, and then round(14377 / 1000 × ln 2) = 10 hash functions.
        this.vectorSize = BloomFilter.optimalNumOfBits(maxCapacity, detectionPercentage.getRate());
        this.numberOfHashFunction = BloomFilter.optimalNumOfHashFunctions(maxCapacity, this.vectorSize);
        this.hashType = hashType;
        hashAlgorithm = Hash.getInstance(hashType);

        bits = new BitSet(this.vectorSize);
    }

    @Override
    public void insert(String key) {
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }

        // The indexes depend on the hash algorithm, the count and vectorSize, so contains only
        // finds keys inserted with the same three values; getBytes uses the platform default
        // charset, which must also match for non-ASCII keys.
        int[] h = NanoFilterUtil.hash(hashAlgorithm, key.getBytes(), numberOfHashFunction, vectorSize);

        for (int i = 0; i < numberOfHashFunction; i++) {
            bits.set(h[i]);
        }
    }

    @Override
    public boolean contains(String key) {
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }

        int[] h = NanoFilterUtil.hash(hashAlgorithm, key.getBytes(), numberOfHashFunction, vectorSize);

        for (int i = 0; i < numberOfHashFunction; i++) {
            // A single clear bit proves the key was never inserted; true needs every bit set and
            // can be a false positive at roughly the configured rate.
            if (!bits.get(h[i])) {
                return false;
            }
        }
        return true;
    }

    public int getVectorSize() {
        return vectorSize;
    }

    private void write(DataOutput out) throws IOException {
        writeMeta(out);
        byte[] bytes = new byte[getNBytes()];
        // Packs bit i into byte i / 8 at position i % 8, tracked with byteIndex and bitIndex
        // instead of division; unused positions in the last byte stay zero.
        for (int i = 0, byteIndex = 0, bitIndex = 0; i < vectorSize; i++, bitIndex++) {
            if (bitIndex == 8) {
                bitIndex = 0;
                byteIndex++;
            }
            if (bitIndex == 0) {
                bytes[byteIndex] = 0;
            }
            if (bits.get(i)) {
                bytes[byteIndex] |= BITVALUES[bitIndex];
            }
        }
        out.write(bytes);
    }

    private void readFields(Path filterPath) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(filterPath)))) {
            readFields(in);
        }
    }

    private void readFields(DataInput in) throws IOException {
        readMetaFields(in);
        // Allocated only after readMetaFields accepted vectorSize, so the buffer is bounded by
        // MAX_VECTOR_SIZE; readFully throws EOFException when the file holds fewer bytes than the
        // header promises.
        bits = new BitSet(vectorSize);
        byte[] bytes = new byte[getNBytes()];
        in.readFully(bytes);
        for (int i = 0, byteIndex = 0, bitIndex = 0; i < vectorSize; i++, bitIndex++) {
            if (bitIndex == 8) {
                bitIndex = 0;
                byteIndex++;
            }
            if ((bytes[byteIndex] & BITVALUES[bitIndex]) != 0) {
                bits.set(i);
            }
        }
    }

    private int getNBytes() {
        // Rounds up to whole bytes, e.g. 14377 bits need 1798 bytes; the long arithmetic keeps
        // vectorSize + 7 from overflowing.
        return (int) (((long) vectorSize + 7) / 8);
    }

    private void writeMeta(DataOutput out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(numberOfHashFunction);
        // Stored as the enum ordinal, so reordering Hash.HashType constants changes which
        // algorithm existing files load with.
        out.writeByte(hashType.ordinal());
        out.writeInt(vectorSize);
    }

    private void readMetaFields(DataInput in) throws IOException {
        int ver = in.readInt();
        if (ver != VERSION) {
            throw new IOException("Unsupported version: " + ver);
        }

        int hashFunctions = in.readInt();
        if (hashFunctions < 1 || hashFunctions > MAX_HASH_FUNCTIONS) {
            throw new IOException("Number of hash functions must be 1-" + MAX_HASH_FUNCTIONS + ", got: " + hashFunctions);
        }

        int hashTypeOrdinal = in.readByte();
        if (hashTypeOrdinal < 0 || hashTypeOrdinal >= Hash.HashType.values().length) {
            throw new IOException("Unknown hash type: " + hashTypeOrdinal);
        }

        int vector = in.readInt();
        if (vector < 1 || vector > MAX_VECTOR_SIZE) {
            throw new IOException("Vector size must be 1-" + MAX_VECTOR_SIZE + ", got: " + vector);
        }

        // Fields are assigned only after every header check passes, so a rejected file leaves this
        // object's earlier settings untouched.
        this.numberOfHashFunction = hashFunctions;
        this.hashType = Hash.HashType.values()[hashTypeOrdinal];
        this.vectorSize = vector;
        this.hashAlgorithm = Hash.getInstance(this.hashType);
    }

    @Override
    public void exportFilter(File file) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            write(out);
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error while exporting bloom filter : {0}", e);
            throw new UncheckedIOException(e);
        }
    }

    private void importFilter(String filePath) {
        try {
            readFields(new File(filePath).toPath());
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error while importing bloom filter : {0}", e);
            throw new UncheckedIOException(e);
        }
    }

    private static int optimalNumOfHashFunctions(long n, long m) {
        // Math.max guarantees at least one hash function even when m / n × ln 2 rounds to zero.
        return Math.max(1, (int) Math.round((double) m / n * Math.log(2)));
    }

    private static int optimalNumOfBits(long n, double p) {
        // log(0) is negative infinity, so a zero rate is replaced by the smallest positive double
        // before the formula.
        if (p == 0) {
            p = Double.MIN_VALUE;
        }
        return (int) (-n * Math.log(p) / (Math.log(2) * Math.log(2)));
    }

    public DetectionPercentage getDectectionPercentage() {
        return detectionPercentage;
    }

    /**
     * Null when the rate is unknown: a filter built by read or from a path has no rate.
     */
    @Override
    public String filterFileName() {
        if (detectionPercentage == null) {
            return null;
        }
        switch (detectionPercentage) {
            case NINETY_NINE_POINT_NINE:
                return "99-9";

            case NINETY_NINE_POINT_NINE_NINE:
                return "99-99";

            default:
                return null;
        }
    }
}
