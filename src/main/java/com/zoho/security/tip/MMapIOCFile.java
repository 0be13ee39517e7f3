/*
 * Opens a sorted, fixed-width binary snapshot of indicator keys and answers exact-key lookups
 * straight from a read-only memory map. open checks the header, works out the entry count from the
 * file length, maps the whole file and fills a Bloom filter with every key. search and contains
 * then ask that filter before running a binary search over the mapped records. search also decodes
 * the matched record's packed scores through ScoreCodec. All state is final once open returns, and
 * every record offset is computed from dataOffset, recordSize and keySize.
 */
package com.zoho.security.tip;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Object representation of an Indicator of Compromise (IOC) snapshot file,
 * built for efficient memory-mapped access.
 *
 * <h2>V1 Binary Layout</h2>
 * <pre>
 * Offset  Size       Description
 * ------  ----------------------------------------------
 * 0       3 bytes    Magic prefix (0x494F43 = "IOC")
 * 3       1 byte     Version (0x01)
 * 4       4 bytes    keySize (bytes per IOC key, big-endian int32)
 * 8       4 bytes    recordSize (bytes per entry, big-endian int32)
 * 12      4 bytes    sourceCount (score slots per entry, big-endian int32)
 * 16      1 byte     usedSourceCount (sources that actually carry data)
 * 17      1 byte     comparison mode (0 = unsigned, 1 = signed)
 * 18      2 bytes    reserved (zero padding)
 * 20      entryCount entries, sorted ascending by key:
 *                      [IOC key (keySize bytes)] [Source Score Section (recordSize - keySize bytes)]
 * </pre>
 *
 * Source Score Section Layout (per entry):
 * <pre>
 * [Score 0 (6 bits)] [Score 1 (6 bits)] ... [Score N (6 bits)] [Zero Padding]
 * Each score is encoded as a 6-bit ScoreCodec value (range 0–52).
 * </pre>
 */
public class MMapIOCFile {
    private static final Logger LOGGER = Logger.getLogger(MMapIOCFile.class.getName());

    // Fixed header constants
    static final int MAGIC_PREFIX = 0x494F43; // "IOC"
    static final byte VERSION = 1;
    static final int HEADER_FIXED_SIZE = 20; // 3 magic + 1 version + 4 keySize + 4 recordSize + 4 sourceCount + 1 usedSourceCount + 1 comparison + 2 reserved

    private final byte version;
    private final int entryCount;
    private final int keySize;
    private final int sourceCount;
    private final int usedSourceCount;
    private final int recordSize;
    private final int dataOffset; // == HEADER_FIXED_SIZE
    /**
     * True only when the header flag byte is exactly 1; any other flag value selects the unsigned
     * byte-by-byte comparison. The file's sort order must agree with this mode, or binary search
     * misses keys that are present.
     */
    private final boolean signedComparison;
    /**
     * Covers the entire file from byte 0, header included, so record offsets are absolute file
     * positions; only the Bloom filter lives on the heap.
     */
    private final MappedByteBuffer dataBuffer;
    private final Path filePath;
    /**
     * Holds every key read in open; a negative answer is definitive, so most absent keys skip the
     * binary search.
     */
    private final IOCBloomFilter bloomFilter;

    private MMapIOCFile(byte version, int entryCount, int keySize, int sourceCount,
                        int usedSourceCount, int recordSize, int dataOffset,
                        boolean signedComparison, IOCBloomFilter bloomFilter,
                        MappedByteBuffer dataBuffer, Path filePath) {
        this.version = version;
        this.entryCount = entryCount;
        this.keySize = keySize;
        this.sourceCount = sourceCount;
        this.usedSourceCount = usedSourceCount;
        this.recordSize = recordSize;
        this.dataOffset = dataOffset;
        this.signedComparison = signedComparison;
        this.bloomFilter = bloomFilter;
        this.dataBuffer = dataBuffer;
        this.filePath = filePath;
    }

    /**
     * Opens and memory-maps the V1 IOC snapshot file.
     */
    public static MMapIOCFile open(Path path) throws IOException {
        // The channel closes when open returns, but a MappedByteBuffer stays usable after its
        // channel is closed, as FileChannel.map guarantees.
        try (FileChannel fc = FileChannel.open(path, StandardOpenOption.READ)) {
            if (fc.size() < HEADER_FIXED_SIZE) {
                throw new IOException("IOC file shorter than its header: " + fc.size() + " bytes");
            }

            // A heap ByteBuffer is big-endian by default, which matches the big-endian int fields
            // of the header.
            ByteBuffer hdr = ByteBuffer.allocate(HEADER_FIXED_SIZE);
            fc.read(hdr);
            // Switches the buffer from filling to reading, so the get calls below start at header
            // byte 0.
            hdr.flip();

            // Magic prefix (3 bytes): reconstruct as 24-bit integer
            int magic = ((hdr.get() & 0xFF) << 16)
                    | ((hdr.get() & 0xFF) << 8)
                    | (hdr.get() & 0xFF);
            if (magic != MAGIC_PREFIX) {
                throw new IOException("Invalid IOC file magic: 0x" + Integer.toHexString(magic));
            }

            byte version = hdr.get();
            if (version != VERSION) {
                throw new IOException(
                        "Unsupported IOC file version: " + version + " (expected " + VERSION + ")");
            }

            int keySize = hdr.getInt();
            int recordSize = hdr.getInt();
            int sourceCount = hdr.getInt();

            // Rejects headers that cannot describe a record. For example, keySize 16 with
            // recordSize 12 leaves no room for the key, and a zero keySize or sourceCount would
            // make keys or score arrays empty.
            if (keySize <= 0 || recordSize < keySize || sourceCount <= 0) {
                throw new IOException("Invalid IOC file header: keySize=" + keySize
                        + ", recordSize=" + recordSize + ", sourceCount=" + sourceCount);
            }

            // Masked to 0–255, so a stored byte 0xC8 counts as 200 sources rather than a negative
            // number.
            int usedRaw = hdr.get() & 0xFF;
            byte signedFlag = hdr.get();    // 0 = unsigned, 1 = signed
            // Skip 2 reserved bytes
            hdr.get();
            hdr.get();

            boolean signedComparison = (signedFlag == 1);
            // 0 means "all sources used".
            int usedSourceCount = (usedRaw == 0) ? sourceCount : usedRaw;
            int dataOffset = HEADER_FIXED_SIZE;
            // Integer division drops a trailing partial record: a 145-byte file with recordSize 40
            // holds (145 - 20) / 40 = 3 entries, and its last 5 bytes are never read.
            int entryCount = (recordSize > 0) ? (int) ((fc.size() - dataOffset) / recordSize) : 0;

            MappedByteBuffer mmap = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            // Build Bloom filter from keys.
            // Reads one key at a time so heap usage stays at O(1) rather than O(entryCount * keySize).
            IOCBloomFilter bloom = IOCBloomFilter.create(Math.max(entryCount, 1));
            // The filter is sized for the entry count, raised to at least 1 for a file with no
            // records. keyBuf is overwritten for each record, so put receives the same array every
            // time with new contents.
            byte[] keyBuf = new byte[keySize];
            for (int i = 0; i < entryCount; i++) {
                // The offset is computed in long and narrowed with toIntExact, so a record
                // position beyond Integer.MAX_VALUE throws ArithmeticException instead of wrapping
                // to a negative index.
                int offset = Math.toIntExact(dataOffset + (long) i * recordSize);
                for (int b = 0; b < keySize; b++) {
                    keyBuf[b] = mmap.get(offset + b);
                }
                bloom.put(keyBuf);
            }

            // The false-positive rate is logged as a percentage with four decimals.
            LOGGER.log(Level.INFO, "Opened IOC file: {0} (v{1}, {2} entries, src={3}/{4}, record={5}B, bloom FPR={6,number,0.0000}%)",
                    new Object[]{
                            path.getFileName(), version, entryCount, usedSourceCount,
                            sourceCount, recordSize, bloom.expectedFpp() * 100
                    });

            return new MMapIOCFile(version, entryCount, keySize, sourceCount, usedSourceCount,
                    recordSize, dataOffset, signedComparison, bloom, mmap, path);
        }
    }

    /**
     * Searches for the given IOC key using binary search.
     *
     * @param searchKey the key bytes to search for (must match keySize)
     * @return the per-source score array, or null if not found
     */
    public int[] search(byte[] searchKey) {
        // A null key or a file with no records returns null, the same result as an absent key.
        if (searchKey == null || entryCount == 0) {
            return null;
        }

        // Bloom filter pre-check to skip most misses
        if (!bloomFilter.mightContain(searchKey)) {
            return null;
        }

        // A Bloom hit can be a false positive, so the binary search decides; a negative index
        // means no record holds this key.
        int idx = binarySearch(searchKey);
        if (idx < 0) {
            return null;
        }

        return readScores(idx);
    }

    /**
     * Checks if the given IOC key exists in this file's dataset.
     *
     * @param searchKey the key bytes to search for (must match keySize)
     * @return true if the key was found, false otherwise
     */
    public boolean contains(byte[] searchKey) {
        if (searchKey == null || entryCount == 0) {
            return false;
        }
        
        // Bloom filter pre-check to skip most misses
        if (!bloomFilter.mightContain(searchKey)) {
            return false;
        }
        
        // Takes the same filter-then-search path as search but never decodes the scores.
        return binarySearch(searchKey) >= 0;
    }

    /**
     * Binary search for a matching key in the sorted dataBuffer.
     * Returns the entry index if found, -1 otherwise.
     */
    private int binarySearch(byte[] searchKey) {
        // Assumes records are sorted ascending under the comparison chosen by signedComparison.
        // Each step halves [low, high], so 1,000,000 entries need at most 20 comparisons.
        int low = 0, high = entryCount - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            // cmp compares the stored key with the search key, so a negative result means the
            // target lies in the upper half.
            int cmp = compareKey(mid, searchKey);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Compares the key at entry index 'entryIndex' against 'searchKey'.
     */
    private int compareKey(int entryIndex, byte[] searchKey) {
        // Records are fixed-width, so entry i starts at 20 + i * recordSize; for example, entry 2
        // with recordSize 40 starts at byte 100.
        int offset = Math.toIntExact(dataOffset + (long) entryIndex * recordSize);

        if (signedComparison) {
            return compareKeySigned(offset, searchKey);
        } else {
            return compareKeyUnsigned(offset, searchKey);
        }
    }

    private int compareKeyUnsigned(int offset, byte[] searchKey) {
        for (int i = 0; i < keySize; i++) {
            // Bytes are treated as 0–255, so 0x80 sorts after 0x7F, which is plain lexicographic
            // order of the raw bytes.
            int a = Byte.toUnsignedInt(dataBuffer.get(offset + i));
            int b = Byte.toUnsignedInt(searchKey[i]);
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    private int compareKeySigned(int offset, byte[] searchKey) {
        // Compares the key as consecutive big-endian signed longs
        // A trailing chunk shorter than eight bytes is zero-filled in its low-order bytes on both sides
        for (int i = 0; i < keySize; i += 8) {
            long fileVal;
            long searchVal;
            if (i + 8 <= keySize) {
                fileVal = readLongAt(offset + i);
                searchVal = bytesToLong(searchKey, i);
            } else {
                fileVal = 0L;
                searchVal = 0L;
                for (int j = i; j < keySize; j++) {
                    int shift = 56 - 8 * (j - i);
                    fileVal |= (long) (dataBuffer.get(offset + j) & 0xFF) << shift;
                    searchVal |= (long) (searchKey[j] & 0xFF) << shift;
                }
            }
            int cmp = Long.compare(fileVal, searchVal);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Reads a long from the memory-mapped buffer at the given offset.
     */
    private long readLongAt(int offset) {
        // Assembles the eight bytes most significant first. Masking with 0xFF before widening
        // stops sign extension from filling the higher bits. Absolute get calls leave the buffer's
        // position untouched.
        return ((long) (dataBuffer.get(offset) & 0xFF) << 56)
                | ((long) (dataBuffer.get(offset + 1) & 0xFF) << 48)
                | ((long) (dataBuffer.get(offset + 2) & 0xFF) << 40)
                | ((long) (dataBuffer.get(offset + 3) & 0xFF) << 32)
                | ((long) (dataBuffer.get(offset + 4) & 0xFF) << 24)
                | ((long) (dataBuffer.get(offset + 5) & 0xFF) << 16)
                | ((long) (dataBuffer.get(offset + 6) & 0xFF) << 8)
                | (long) (dataBuffer.get(offset + 7) & 0xFF);
    }

    /**
     * Converts 8 bytes from a byte array at a given offset into a long (big-endian).
     */
    private static long bytesToLong(byte[] bytes, int offset) {
        // Uses the same big-endian assembly as readLongAt, applied to the caller's key, so both
        // sides of a signed comparison are built identically.
        return ((long) (bytes[offset] & 0xFF) << 56)
                | ((long) (bytes[offset + 1] & 0xFF) << 48)
                | ((long) (bytes[offset + 2] & 0xFF) << 40)
                | ((long) (bytes[offset + 3] & 0xFF) << 32)
                | ((long) (bytes[offset + 4] & 0xFF) << 24)
                | ((long) (bytes[offset + 5] & 0xFF) << 16)
                | ((long) (bytes[offset + 6] & 0xFF) << 8)
                | (long) (bytes[offset + 7] & 0xFF);
    }

    /**
     * Reads per-source scores from the Source Score Section using 6-bit packed format.
     * Scores are decoded from ScoreCodec encoded values (0–52) back to raw score range (-1 to 100).
     */
    private int[] readScores(int entryIndex) {
        // The score section follows the key inside the record; for example, entry 2 with
        // recordSize 40 and keySize 16 starts its scores at 20 + 80 + 16 = 116.
        int scoreOffset = Math.toIntExact(dataOffset + (long) entryIndex * recordSize + keySize);
        // Only used sources are decoded, so the array length is usedSourceCount, not sourceCount;
        // element i holds source i's decoded score, or -1 when absent.
        int[] scores = new int[usedSourceCount];

        for (int i = 0; i < usedSourceCount; i++) {
            int encoded = ScoreCodec.readFromBuffer(dataBuffer, scoreOffset, i);
            scores[i] = ScoreCodec.decode(encoded);
        }

        return scores;
    }

    // Getters for metadata
    public byte getVersion() {
        return version;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public int getUsedSourceCount() {
        return usedSourceCount;
    }

    public int getRecordSize() {
        return recordSize;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public IOCBloomFilter getBloomFilter() {
        return bloomFilter;
    }

    public Path getFilePath() {
        return filePath;
    }

    public long dataSize() {
        // Widened to long before multiplying so large files do not overflow int; the result counts
        // whole records only.
        return (long) entryCount * recordSize;
    }

    public long fileSize() {
        // Header plus whole records, which is smaller than the real file length when open ignored
        // trailing bytes.
        return dataOffset + dataSize();
    }
}
