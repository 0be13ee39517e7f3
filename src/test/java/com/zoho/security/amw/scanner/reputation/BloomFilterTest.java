/*
 * Builds Bloom filters for every hash type, exports each to a file and reads it back, checking the
 * vector size, that every inserted member is still found and that false positives stay near the
 * configured rate. A second test feeds read a text file, a truncated export and an export with a
 * corrupted hash-type byte, and expects each to be refused with an IOException.
 */
package com.zoho.security.amw.scanner.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BloomFilterTest {

    @TempDir
    Path dir;

    @Test
    void exportedFilterLoadsBackWithSameMembers() throws IOException {
        for (Hash.HashType type : Hash.HashType.values()) {
            // The filter is sized for 2000 entries, matching the 2000 inserts below, so the
            // false-positive rate is measured at full capacity.
            BloomFilter filter = new BloomFilter(2000, type, BloomFilter.DetectionPercentage.NINETY_NINE_POINT_NINE);
            for (int i = 0; i < 2000; i++) {
                filter.insert("hash-" + i);
            }
            // The type goes into the file name so that each hash type writes its own file inside
            // the one temporary directory.
            File file = dir.resolve(type + "-" + filter.filterFileName() + ".bin").toFile();
            filter.exportFilter(file);

            BloomFilter loaded = BloomFilter.read(file.toPath());
            assertEquals(filter.getVectorSize(), loaded.getVectorSize());
            // The name is not restored by read, so a loaded filter reports null.
            assertNull(loaded.filterFileName());
            for (int i = 0; i < 2000; i++) {
                assertTrue(loaded.contains("hash-" + i), type + " lost hash-" + i);
            }
            int falsePositives = 0;
            // Values 2000 to 21999 were never inserted, which gives the 20 000 non-members behind
            // the estimate below.
            for (int i = 2000; i < 22000; i++) {
                falsePositives += loaded.contains("hash-" + i) ? 1 : 0;
            }
            // 0.1% target over 20000 non-members: about 20 expected.
            assertTrue(falsePositives < 60, type + " false positives: " + falsePositives);
        }
    }

    @Test
    void fileThatIsNotAFilterIsRefused() throws IOException {
        Path text = Files.write(dir.resolve("notes.bin"), "just some text".getBytes());
        // Plain text fails the format check as an IOException.
        assertThrows(IOException.class, () -> BloomFilter.read(text));

        BloomFilter filter = new BloomFilter(100, Hash.HashType.JENKINS, BloomFilter.DetectionPercentage.NINETY_NINE_POINT_NINE_NINE);
        File file = dir.resolve("f.bin").toFile();
        filter.exportFilter(file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Dropping only the last byte shows that read needs every byte of the export and raises
        // EOFException, a subtype of IOException, when the stream ends early.
        Path truncated = Files.write(dir.resolve("truncated.bin"), Arrays.copyOf(bytes, bytes.length - 1));
        assertThrows(EOFException.class, () -> BloomFilter.read(truncated));

        bytes[8] = 9; // hash type ordinal past the known types
        Path badType = Files.write(dir.resolve("badtype.bin"), bytes);
        assertThrows(IOException.class, () -> BloomFilter.read(badType));
    }
}
