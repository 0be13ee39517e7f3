package com.zoho.security.tip;

import java.nio.ByteBuffer;

/** Writes IOC V1 dataset files for the tests: the 20-byte header, then the records as given (callers sort them). */
final class IOCFileWriter {

    private IOCFileWriter() {
    }

    /** A record whose scores are encoded with ScoreCodec. */
    static byte[][] record(byte[] key, int... scores) {
        int[] codes = new int[scores.length];
        for (int i = 0; i < scores.length; i++) {
            codes[i] = ScoreCodec.encode(scores[i]);
        }
        return rawRecord(key, codes);
    }

    /** A record holding 6-bit codes as they are, valid or not. */
    static byte[][] rawRecord(byte[] key, int... codes) {
        byte[] packed = new byte[(6 * codes.length + 7) / 8];
        for (int i = 0; i < codes.length; i++) {
            for (int bit = 0; bit < 6; bit++) {
                if ((codes[i] & (0x20 >>> bit)) != 0) {
                    int pos = 6 * i + bit;
                    packed[pos >>> 3] |= (byte) (0x80 >>> (pos & 7));
                }
            }
        }
        return new byte[][] {key, packed};
    }

    static byte[] ioc(int keySize, int sourceCount, boolean signed, byte[][]... records) {
        int recordSize = keySize + (6 * sourceCount + 7) / 8;
        ByteBuffer buf = ByteBuffer.allocate(20 + records.length * recordSize);
        buf.put(new byte[] {'I', 'O', 'C', 1}).putInt(keySize).putInt(recordSize).putInt(sourceCount)
                .put((byte) 0).put((byte) (signed ? 1 : 0)).putShort((short) 0);
        for (byte[][] record : records) {
            buf.put(record[0]).put(record[1]);
            buf.position(buf.position() + recordSize - keySize - record[1].length);
        }
        return buf.array();
    }
}
