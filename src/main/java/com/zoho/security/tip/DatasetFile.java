/*
 * Describes each file a dataset is made of: the store directory it sits in, the type name used
 * when fetching it, its file name, and how to read it into memory. Every instance is created once,
 * in static maps keyed by IOC category and type, TOR type and file-hash type. The of methods only
 * hand out those shared instances. resolveIn turns a store root into the file's path, and open
 * passes that path to the stored Opener. Depending on the map, the Opener yields an MMapIOCFile, a
 * 64-bit Roaring bitmap or a NanoFilter.
 */
package com.zoho.security.tip;

import com.zoho.security.amw.scanner.reputation.BloomFilter;
import com.zoho.security.amw.scanner.reputation.NanoFilter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/** One dataset file: its directory, type, file name and the reader that opens it. */
final class DatasetFile<T> {

    private static final String TOR_DIRECTORY = "TOR";
    private static final String FILEHASH_DIRECTORY = "FILEHASH";

    /**
     * Filled during class initialisation, after which the of methods only read these maps.
     */
    private static final Map<ThreatIntelCategory, Map<IOCType, DatasetFile<MMapIOCFile>>> IOC_FILES = iocFiles();
    private static final Map<TORType, DatasetFile<Roaring64NavigableMap>> TOR_IP_FILES = torIPFiles();
    private static final Map<FileHashType, DatasetFile<NanoFilter>> FILE_HASH_FILES = fileHashFiles();

    private final String directory;
    private final String type;
    private final String fileName;
    private final Opener<T> opener;

    private DatasetFile(String directory, String type, String fileName, Opener<T> opener) {
        this.directory = directory;
        this.type = type;
        this.fileName = fileName;
        this.opener = opener;
    }

    /** The file of a category and IOC type. */
    static DatasetFile<MMapIOCFile> of(ThreatIntelCategory category, IOCType type) {
        // Never null for non-null arguments, because iocFiles fills every IOCType under every
        // category.
        return IOC_FILES.get(category).get(type);
    }

    static DatasetFile<Roaring64NavigableMap> of(TORType type) {
        return TOR_IP_FILES.get(type);
    }

    static DatasetFile<NanoFilter> of(FileHashType type) {
        return FILE_HASH_FILES.get(type);
    }

    String getDirectory() {
        return directory;
    }

    String getType() {
        return type;
    }

    Path resolveIn(Path storeDir) {
        // Example: a store root named store and PREMIUM_FILEHASH_DAILY resolve to
        // store/FILEHASH/PREMIUM_FILEHASH_DAILY.bin.
        return storeDir.resolve(directory).resolve(fileName);
    }

    T open(Path path) throws IOException {
        return opener.open(path);
    }

    @Override
    public String toString() {
        // Joins the directory and the type name, for example TOR followed by the TORType name.
        return directory + "/" + type;
    }

    private static Map<ThreatIntelCategory, Map<IOCType, DatasetFile<MMapIOCFile>>> iocFiles() {
        Map<ThreatIntelCategory, Map<IOCType, DatasetFile<MMapIOCFile>>> files =
                new EnumMap<>(ThreatIntelCategory.class);
        for (ThreatIntelCategory category : ThreatIntelCategory.values()) {
            Map<IOCType, DatasetFile<MMapIOCFile>> categoryFiles = new EnumMap<>(IOCType.class);
            for (IOCType type : IOCType.values()) {
                // IOC files sit in their category's own directory and take their name from the
                // category prefix plus the IOCType, such as the prefix followed by IPV4.ioc.
                categoryFiles.put(type, new DatasetFile<>(category.getDirectoryName(), type.name(),
                        type.fileName(category), MMapIOCFile::open));
            }
            files.put(category, Collections.unmodifiableMap(categoryFiles));
        }
        return Collections.unmodifiableMap(files);
    }

    private static Map<TORType, DatasetFile<Roaring64NavigableMap>> torIPFiles() {
        Map<TORType, DatasetFile<Roaring64NavigableMap>> files = new EnumMap<>(TORType.class);
        for (TORType type : TORType.values()) {
            files.put(type, new DatasetFile<>(TOR_DIRECTORY, type.name(), type.getFileName(), DatasetFile::readBitmap));
        }
        return Collections.unmodifiableMap(files);
    }

    private static Map<FileHashType, DatasetFile<NanoFilter>> fileHashFiles() {
        Map<FileHashType, DatasetFile<NanoFilter>> files = new EnumMap<>(FileHashType.class);
        for (FileHashType type : FileHashType.values()) {
            files.put(type, new DatasetFile<>(FILEHASH_DIRECTORY, type.name(), type.getFileName(), DatasetFile::readFileHashFilter));
        }
        return Collections.unmodifiableMap(files);
    }

    private static Roaring64NavigableMap readBitmap(Path path) throws IOException {
        // Try-with-resources closes the whole stream stack on every path, including a failed
        // deserialize.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            Roaring64NavigableMap bitmap = new Roaring64NavigableMap();
            bitmap.deserialize(in);
            return bitmap;
        }
    }

    /** Reads a single bloom filter and wraps it in a NanoFilter. */
    private static NanoFilter readFileHashFilter(Path path) throws IOException {
        NanoFilter filter = new NanoFilter();
        // The NanoFilter holds exactly one bloom filter, in an immutable one-element list.
        filter.setFilters(Collections.singletonList(BloomFilter.read(path)));
        return filter;
    }

    /** Opens a dataset file from its path. */
    @FunctionalInterface
    private interface Opener<T> {
        T open(Path path) throws IOException;
    }
}
