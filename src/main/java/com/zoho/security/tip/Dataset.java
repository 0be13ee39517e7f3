/*
 * Groups the dataset files into named datasets, each with a StoreUpdateScope and an unmodifiable
 * file list. The five category constants each build one IOC file per IOCType, and of(category)
 * finds a dataset from its category. The TOR IP and the two file-hash datasets take their files
 * from TORType and FileHashType and have no category. The category map is built and checked when
 * the enum class is initialised, so a category without a dataset fails at class loading rather
 * than at a later lookup.
 */
package com.zoho.security.tip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A group of dataset files with its update scope. */
enum Dataset {

    ZOHO_INT(ThreatIntelCategory.ZOHO_INT),
    BLACKLIST_IOCS(ThreatIntelCategory.BLACKLIST_IOCS),
    NON_OEM_INT(ThreatIntelCategory.NON_OEM_INT),
    OEM_INT(ThreatIntelCategory.OEM_INT),
    NATIONAL_INT(ThreatIntelCategory.NATIONAL_INT),

    TOR_IP("TOR IP", StoreUpdateScope.TOR_IP, torIPFiles()),
    COMMUNITY_FILE_HASH("Community File Hash", StoreUpdateScope.CATEGORIES_AND_FILE_HASH, fileHashFiles(false)),
    PREMIUM_FILE_HASH("Premium File Hash", StoreUpdateScope.CATEGORIES_AND_FILE_HASH, fileHashFiles(true));

    /**
     * Enum static fields are initialised only after all constants exist, so byCategory can walk a
     * complete values().
     */
    private static final Map<ThreatIntelCategory, Dataset> BY_CATEGORY = byCategory();

    private final String displayName;
    private final StoreUpdateScope scope;
    private final Optional<ThreatIntelCategory> category;
    private final List<DatasetFile<?>> files;

    Dataset(ThreatIntelCategory category) {
        // A category dataset takes the category's name as its display name and shares the
        // CATEGORIES_AND_FILE_HASH scope with the file-hash datasets.
        this(category.name(), StoreUpdateScope.CATEGORIES_AND_FILE_HASH, Optional.of(category), iocFiles(category));
    }

    Dataset(String displayName, StoreUpdateScope scope, List<DatasetFile<?>> files) {
        this(displayName, scope, Optional.empty(), files);
    }

    Dataset(String displayName, StoreUpdateScope scope, Optional<ThreatIntelCategory> category, List<DatasetFile<?>> files) {
        this.displayName = displayName;
        this.scope = scope;
        this.category = category;
        this.files = Collections.unmodifiableList(files);
    }

    /** The dataset of a category. */
    static Dataset of(ThreatIntelCategory category) {
        // Never null for a non-null category, since byCategory refuses to finish while any
        // category is unmapped.
        return BY_CATEGORY.get(category);
    }

    StoreUpdateScope getScope() {
        return scope;
    }

    List<DatasetFile<?>> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /** Maps each category to its dataset; fails if any category has none. */
    private static Map<ThreatIntelCategory, Dataset> byCategory() {
        Map<ThreatIntelCategory, Dataset> byCategory = new EnumMap<>(ThreatIntelCategory.class);
        for (Dataset dataset : values()) {
            dataset.category.ifPresent(category -> byCategory.put(category, dataset));
        }
        // The size equals the category count only when every category has a dataset, and any gap
        // throws during class initialisation.
        if (byCategory.size() != ThreatIntelCategory.values().length) {
            throw new IllegalStateException("Every ThreatIntelCategory needs a Dataset; only " + byCategory.keySet() + " have one");
        }
        return byCategory;
    }

    private static List<DatasetFile<?>> iocFiles(ThreatIntelCategory category) {
        List<DatasetFile<?>> files = new ArrayList<>(IOCType.values().length);
        for (IOCType type : IOCType.values()) {
            files.add(DatasetFile.of(category, type));
        }
        return files;
    }

    private static List<DatasetFile<?>> torIPFiles() {
        List<DatasetFile<?>> files = new ArrayList<>(TORType.values().length);
        for (TORType type : TORType.values()) {
            files.add(DatasetFile.of(type));
        }
        return files;
    }

    /** The files of either the community or the premium file-hash types. */
    private static List<DatasetFile<?>> fileHashFiles(boolean premium) {
        List<DatasetFile<?>> files = new ArrayList<>();
        for (FileHashType type : FileHashType.values()) {
            // Splits the types by the premium flag: false gives COMMUNITY_FILEHASH_MAIN and
            // COMMUNITY_FILEHASH_DAILY, and true gives the two PREMIUM_ types.
            if (type.isPremium() == premium) {
                files.add(DatasetFile.of(type));
            }
        }
        return files;
    }
}
