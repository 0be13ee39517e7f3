/*
 * Writes IOC files built in memory by IOCFileWriter into a per-test temporary directory and maps
 * them with MMapIOCFile. It then checks score coding, key lookup and header checks. open is the
 * one route from bytes to a searchable file. search returns the decoded scores of a found record
 * and null for a key that is absent.
 */
package com.zoho.security.tip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Score codec and the IOC V1 dataset file as the agent opens and searches it. */
class IOCFileTest {

    @TempDir
    Path dir;

    private MMapIOCFile open(byte[] bytes) throws IOException {
        Path file = Files.createTempFile(dir, "ioc", ".ioc");
        Files.write(file, bytes);
        return MMapIOCFile.open(file);
    }

    @Test
    void scoresAreCodedInSixBitsLosingPrecisionBelow51() {
        // Read the three arrays column by column. -1 becomes code 0 and decodes back to -1. 0 and
        // 30 share code 1, which decodes to 30, and 31 and 50 share code 2, which decodes to 50.
        // From 51 up the code is the score minus 48 and the value round-trips exactly: 51 becomes
        // 3, 75 becomes 27 and 100 becomes 52.
        int[] raw = {-1, 0, 30, 31, 50, 51, 75, 100};
        int[] codes = {0, 1, 1, 2, 2, 3, 27, 52};
        int[] decoded = {-1, 30, 30, 50, 50, 51, 75, 100};
        for (int i = 0; i < raw.length; i++) {
            assertEquals(codes[i], ScoreCodec.encode(raw[i]), "encode " + raw[i]);
            assertEquals(decoded[i], ScoreCodec.decode(codes[i]), "decode " + codes[i]);
        }
        assertThrows(IllegalArgumentException.class, () -> ScoreCodec.encode(101));
        assertThrows(IllegalArgumentException.class, () -> ScoreCodec.encode(-2));
        // Six bits could hold codes up to 63, but anything above 52 is invalid.
        assertThrows(IllegalArgumentException.class, () -> ScoreCodec.decode(53));
    }

    @Test
    void packedScoresAreReadPerSlotAcrossByteBoundaries() throws IOException {
        byte[] key = IOCType.IPV4.toKey("198.51.100.7");
        // Eight 6-bit codes pack into 48 bits, so some slots cross a byte boundary, such as the
        // second slot, which takes bits 6 to 11. 12 and 40 come back as 30 and 50.
        MMapIOCFile file = open(IOCFileWriter.ioc(4, 8, false, IOCFileWriter.record(key, 100, 12, -1, 51, 75, 40, -1, 99)));
        assertArrayEquals(new int[] {100, 30, -1, 51, 75, 50, -1, 99}, file.search(key));
        // A 6-bit code past 52 is only found when the record is read.
        MMapIOCFile corrupt = open(IOCFileWriter.ioc(4, 4, false, IOCFileWriter.rawRecord(key, 3, 60)));
        assertThrows(IllegalArgumentException.class, () -> corrupt.search(key));
    }

    @Test
    void sortedKeysAreFoundUnderBothCompareModes() throws IOException {
        // IPv4 keys sort byte-wise unsigned: 0x7f... before 0xc6... before 0xcb...
        String[] ips = {"127.0.0.2", "198.51.100.7", "203.0.113.50"};
        byte[][][] records = Arrays.stream(ips).map(ip -> IOCFileWriter.record(IOCType.IPV4.toKey(ip), 90)).toArray(byte[][][]::new);
        MMapIOCFile unsigned = open(IOCFileWriter.ioc(4, 4, false, records));
        for (String ip : ips) {
            assertEquals(90, unsigned.search(IOCType.IPV4.toKey(ip))[0], ip);
        }
        // A neighbouring address that was never written gives null, not an array.
        assertNull(unsigned.search(IOCType.IPV4.toKey("198.51.100.8")));

        // 16-byte keys sorted as signed big-endian longs: a key starting 0x80.. sorts first.
        byte[] negative = new byte[16];
        negative[0] = (byte) 0x80;
        byte[] small = new byte[16];
        small[15] = 1;
        byte[] large = new byte[16];
        large[0] = 0x7f;
        // The records are written in signed order with the signed flag set; compared as unsigned
        // bytes, the key starting 0x80 would sort last instead.
        MMapIOCFile signed = open(IOCFileWriter.ioc(16, 4, true, IOCFileWriter.record(negative, 60),
                IOCFileWriter.record(small, 70), IOCFileWriter.record(large, 80)));
        assertEquals(60, signed.search(negative)[0]);
        assertEquals(70, signed.search(small)[0]);
        assertEquals(80, signed.search(large)[0]);
    }

    @Test
    void filesThatAreNotIOCV1AreRefused() throws IOException {
        // Each copy changes one header byte, matching its variable name: the magic, the version, a
        // record size below the 4-byte key, and a zero source count.
        byte[] valid = IOCFileWriter.ioc(4, 4, false, IOCFileWriter.record(IOCType.IPV4.toKey("198.51.100.7"), 90));
        byte[] badMagic = valid.clone();
        badMagic[0] = 'X';
        byte[] badVersion = valid.clone();
        badVersion[3] = 2;
        byte[] recordShorterThanKey = valid.clone();
        recordShorterThanKey[11] = 3;
        byte[] noSources = valid.clone();
        noSources[15] = 0;
        for (byte[] bytes : new byte[][] {Arrays.copyOf(valid, 19), badMagic, badVersion, recordShorterThanKey, noSources}) {
            assertThrows(IOException.class, () -> open(bytes));
        }
        // A trailing partial record is ignored.
        MMapIOCFile trailing = open(Arrays.copyOf(valid, valid.length + 3));
        assertEquals(1, trailing.getEntryCount());
    }
}
