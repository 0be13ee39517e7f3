/*
 * Keeps one atomically swappable in-memory copy per dataset file, and writes downloads into a
 * directory before publishing them. The constructor creates an empty reference for every file of
 * every Dataset. load and replace fill these references through DatasetFile.open. The lookup
 * methods read whatever copy is current and treat an unset reference as no data. replace checks a
 * download by opening it before it overwrites the file on disk, so a file that cannot be opened
 * never replaces the stored one.
 */
package com.zoho.security.tip;

import com.zoho.security.amw.scanner.reputation.NanoFilter;
import com.zoho.security.util.HashUtil;
import com.zoho.security.util.IPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * On-disk TIP datasets and their opened forms: downloads are stored as files, every dataset file is opened into its
 * in-memory form, and the existing copy serves lookups until a replacement has been opened.
 */
final class Store {
    private static final Logger LOGGER = Logger.getLogger(Store.class.getName());

    private static final String TEMP_SUFFIX = ".tmp";

    private final Path storeDir;
    /**
     * Keyed by DatasetFile, with each value typed by that file's opened form and recovered
     * unchecked in mapping. The map is filled only in the constructor, while each AtomicReference
     * is swapped independently afterwards.
     */
    private final Map<DatasetFile<?>, AtomicReference<?>> mappings = new HashMap<>();

    Store(Path storeDir) throws IOException {
        this.storeDir = storeDir;
        Files.createDirectories(storeDir);
        for (Dataset dataset : Dataset.values()) {
            for (DatasetFile<?> file : dataset.getFiles()) {
                mappings.put(file, new AtomicReference<>());
            }
        }
    }

    /** Every category's {@link IndicatorDetails} for the indicator, empty when no category has it. */
    List<IndicatorDetails> search(String iocValue, IOCType type) {
        byte[] key = type.toKey(iocValue);
        // A null key from toKey means the value cannot form a key, so nothing is looked up.
        if (key == null) {
            return Collections.emptyList();
        }
        List<IndicatorDetails> results = new ArrayList<>();
        // Every category is queried; a category whose file is not loaded yet is skipped, and each
        // hit adds its scores' details for that category.
        for (ThreatIntelCategory category : ThreatIntelCategory.values()) {
            MMapIOCFile file = mapping(DatasetFile.of(category, type)).get();
            int[] scores = file == null ? null : file.search(key);
            if (scores != null) {
                results.addAll(IndicatorDetails.fromScores(scores, category));
            }
        }
        return results;
    }

    /** Opens every dataset file already on disk, so lookups are answered before the first update. */
    void load(Collection<Dataset> datasets) {
        for (Dataset dataset : datasets) {
            for (DatasetFile<?> file : dataset.getFiles()) {
                Path path = file.resolveIn(storeDir);
                // A missing file is expected before the first download and is skipped at FINE
                // level.
                if (!Files.exists(path)) {
                    LOGGER.log(Level.FINE, "{0} not on disk yet", file);
                    continue;
                }
                try {
                    load(file, path);
                    LOGGER.log(Level.INFO, "Loaded {0} from disk", file);
                } catch (IOException e) {
                    // An unreadable file leaves the reference as it was, so a copy opened earlier
                    // keeps serving lookups.
                    LOGGER.log(Level.SEVERE, "Failed to load {0}; keeping its current copy: {1}", new Object[] {file, e.getMessage()});
                }
            }
        }
    }

    /** Stores the download and atomically swaps the existing copy for it once it has been opened. */
    <T> void replace(DatasetFile<T> file, InputStream body) throws IOException {
        Path target = file.resolveIn(storeDir);
        // The temporary file sits beside the target, so the final move stays within one directory
        // and can be atomic.
        Path temp = target.resolveSibling(target.getFileName() + TEMP_SUFFIX);
        Files.createDirectories(target.getParent());
        try {
            Files.copy(body, temp, StandardCopyOption.REPLACE_EXISTING);
            // Opening the temporary copy first means a corrupt download throws here, before the
            // target is touched.
            T opened = open(file, temp);
            // Disk is replaced before memory. If the move fails, the old mapping keeps serving and
            // finally removes the temporary file.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            mapping(file).set(opened);
        } finally {
            // After a successful move the temporary path no longer exists, so this only deletes
            // leftovers of a failed copy, open or move.
            Files.deleteIfExists(temp);
        }
    }

    boolean isTorIPv4(String ip) {
        Roaring64NavigableMap bitmap = mapping(DatasetFile.of(TORType.IPV4)).get();
        // A bitmap not yet loaded, or a null ip, answers false.
        return bitmap != null && ip != null && bitmap.contains(IPUtil.ipToLong(ip));
    }

    boolean containsFileHash(String hash, FileHashType type) {
        NanoFilter filter = mapping(DatasetFile.of(type)).get();
        return filter != null && filter.contains(hash);
    }

    /** The SHA-256 of the file on disk, or empty when it isn't loaded yet or can't be hashed. */
    Optional<String> copyHash(DatasetFile<?> file) {
        // A hash is reported only for a loaded copy, so a file on disk that failed to open is
        // never offered as current.
        if (mapping(file).get() == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(HashUtil.getHash(file.resolveIn(storeDir).toFile(), HashUtil.HashType.SHA256));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot hash {0}; downloading it in full: {1}", new Object[] {file, e.getMessage()});
            return Optional.empty();
        }
    }

    Path getStoreDir() {
        return storeDir;
    }

    private <T> void load(DatasetFile<T> file, Path path) throws IOException {
        mapping(file).set(open(file, path));
    }

    @SuppressWarnings("unchecked")
    private <T> AtomicReference<T> mapping(DatasetFile<T> file) {
        return (AtomicReference<T>) mappings.get(file);
    }

    private static <T> T open(DatasetFile<T> file, Path path) throws IOException {
        try {
            return file.open(path);
        } catch (RuntimeException e) {
            // Wrapping runtime parse failures in IOException lets callers of load and replace
            // handle a malformed file like any other I/O failure.
            throw new IOException("Not a valid " + path.getFileName() + ": " + e, e);
        }
    }
}
