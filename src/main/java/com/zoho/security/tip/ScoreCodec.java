/*
 * Converts each per-source score to a 6-bit code and back, and pulls one code out of a
 * memory-mapped record. Low and medium scores each collapse to a single code, so encoding then
 * decoding loses the exact value below 51 but is exact from 51 to 100. readFromBuffer supplies the
 * code that decode turns back into a score.
 */
package com.zoho.security.tip;

import java.nio.MappedByteBuffer;

/**
 * Encodes raw TIP scores (int in range [-1, 100]) into a compact 6-bit packed format for the IOC score store.
 *
 * Encoding scheme:
 * <pre>
 *   ABSENT               = 0 — key was not seen in this source
 *   LOW threshold        = 1 — score ≤ SCORE_LOW (30)
 *   MEDIUM threshold     = 2 — score ≤ SCORE_MEDIUM (50)
 *   HIGH range           = 3–52 — encoded = rawScore - 48
 * </pre>
 */
public final class ScoreCodec {

    private ScoreCodec() {
        // utility class
    }

    /** Threshold boundaries for risk level encoding. */
    public static final int SCORE_ABSENT = -1;
    public static final int SCORE_LOW    = 30; // score <= 30 -> Low
    public static final int SCORE_MEDIUM = 50; // score <= 50 -> Medium

    /** Valid raw score range and the largest encoded value. */
    public static final int MIN_RAW_SCORE    = 0;
    public static final int MAX_RAW_SCORE    = 100;
    public static final int MAX_ENCODED = 52;

    /** Encoded score value for absent scores (key not found in source). */
    public static final int ABSENT = 0;

    /**
     * Encodes a single source score.
     *
     * <p>The runtime range guard ({@code 0 <= rawScore <= 100}) rejects values outside
     * the valid range so that {@code readFromBuffer} can never see a non-canonical encoded value.
     *
     * @param rawScore source score: {@code -1} (absent), {@code [0, 30]} (low),
     *                 {@code [31, 50]} (medium), or {@code [51, 100]} (high). All other values throw.
     * @return encoded value in range [0, 52]
     * @throws IllegalArgumentException if {@code rawScore < 0} or {@code rawScore > 100}
     *                                  (other than the explicit {@code -1} absent sentinel)
     */
    public static int encode(int rawScore) {
        if (rawScore == SCORE_ABSENT) {
            return ABSENT; // 0
        }

        if (rawScore >= MIN_RAW_SCORE && rawScore <= MAX_RAW_SCORE) {
            // All of 0–30 share code 1 and all of 31–50 share code 2, so the exact score is lost;
            // for example, 12 encodes to 1.
            if (rawScore <= SCORE_LOW) {
                return 1;
            }
            else if (rawScore <= SCORE_MEDIUM) {
                return 2;
            }
            else {
                // Equivalent to rawScore - 48: 51 encodes to 3 and 100 to 52, keeping high scores
                // distinct from codes 1 and 2.
                return rawScore - MAX_RAW_SCORE + MAX_ENCODED;
            }
        }

        throw new IllegalArgumentException("ScoreCodec.encode: rawScore " + rawScore
                + " is out of valid range [" + MIN_RAW_SCORE + ", " + MAX_RAW_SCORE + "]");
    }

    /**
     * Decodes a single source score.
     *
     * @param encoded the encoded 6-bit value (0–52) to decode
     * @return {@code -1} (absent), 30, 50, or [51, 100] (high threshold range)
     * @throws IllegalArgumentException if {@code encoded ∉ [0, 52]}
     */
    public static int decode(int encoded) {
        // Codes 53–63 fit in six bits but are rejected here, so a corrupt record surfaces as an
        // IllegalArgumentException.
        if (encoded < 0 || encoded > MAX_ENCODED) {
            throw new IllegalArgumentException("ScoreCodec.decode: encoded value " + encoded
                    + " is out of valid range [0, " + MAX_ENCODED + "]");
        }

        if (encoded == 0) {
            return SCORE_ABSENT;
        }
        if (encoded == 1) {
            // Low and medium decode to the top of their band, so a stored 12 comes back as 30.
            return SCORE_LOW;
        }
        if (encoded == 2) {
            return SCORE_MEDIUM;
        }
        // Inverse of the high branch: 27 decodes to 27 + 48 = 75.
        return encoded + MAX_RAW_SCORE - MAX_ENCODED;
    }

    /**
     * Reads a single packed 6-bit encoded value directly from a MappedByteBuffer.
     * Handles cross-boundary bit shifts internally.
     *
     * @param buf         the memory-mapped byte buffer
     * @param scoreOffset absolute byte offset where this entry's score section begins
     * @param sourceIndex index of the source to read (0-based)
     * @return the encoded 6-bit value (0–52, defensively masked to 0–63)
     */
    public static int readFromBuffer(MappedByteBuffer buf, int scoreOffset, int sourceIndex) {
        // Codes are packed back to back: source i occupies bits 6i to 6i + 5 of the score section,
        // counted from the most significant bit of its first byte.
        int bitPos = sourceIndex * 6;
        int byteOff = bitPos >>> 3;
        // bitOff is always 0, 2, 4 or 6, because 6i modulo 8 cycles through those values.
        int bitOff = bitPos & 7;

        // Read up to 2 bytes to handle cross-boundary bit shifts
        int absOff = scoreOffset + byteOff;
        int b0 = buf.get(absOff) & 0xFF;
        // A second byte is read only when the six bits cross a byte boundary, that is for bitOff 4
        // or 6; with bitOff 2 the code is the low six bits of b0.
        int b1 = (bitOff > 2) ? (buf.get(absOff + 1) & 0xFF) : 0;

        int window = (b0 << 8) | b1;
        // Shifting the 16-bit window right by 10 - bitOff brings the code to the bottom. Source 1
        // has bitOff 6 and a shift of 4, so it takes the low two bits of b0 and the top four bits
        // of b1.
        return (window >>> (10 - bitOff)) & 0x3F; // Defensive mask to ensure 6 bits
    }
}
