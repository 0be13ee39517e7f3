/*
 * Fixes the category and slot each reporting source occupies, and groups the sources by category,
 * ordered by slot, once at class initialisation. groupByCategory checks every slot against its
 * category's totalSlots and freezes the lists, and inCategory hands them out read-only afterwards.
 */
package com.zoho.security.tip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The TIP services that report indicators, and the {@link ThreatIntelCategory} each one writes to. Each holds a fixed
 * {@linkplain #getSlot() slot} within its category, which locates its score inside every record of that category's data
 * files.
 */
public enum ReportingSource {
    TIP(ThreatIntelCategory.ZOHO_INT, 0),
    RBI(ThreatIntelCategory.ZOHO_INT, 1),
    ZOHO_SOC(ThreatIntelCategory.ZOHO_INT, 2),

    CROWD_STRIKE(ThreatIntelCategory.NON_OEM_INT, 0),
    GTI(ThreatIntelCategory.NON_OEM_INT, 1),

    WEBROOT(ThreatIntelCategory.OEM_INT, 0),

    CERT_IN(ThreatIntelCategory.NATIONAL_INT, 0),
    NCIIPC(ThreatIntelCategory.NATIONAL_INT, 1),

    BLACKLIST(ThreatIntelCategory.BLACKLIST_IOCS, 0);

    /**
     * Initialised after the enum constants exist, so values() is complete; a bad slot thrown here
     * makes initialisation of the whole enum fail.
     */
    private static final Map<ThreatIntelCategory, List<ReportingSource>> BY_CATEGORY = groupByCategory();

    private final ThreatIntelCategory category;
    private final int slot;

    ReportingSource(ThreatIntelCategory category, int slot) {
        this.category = category;
        this.slot = slot;
    }

    public ThreatIntelCategory getCategory() {
        return category;
    }

    public int getSlot() {
        return slot;
    }

    /**
     * Every source whose data a {@code category}'s file carries, ordered by slot, and empty when the category carries
     * none.
     */
    static List<ReportingSource> inCategory(ThreatIntelCategory category) {
        // Categories with no source are absent from the map and receive an empty immutable list.
        return BY_CATEGORY.getOrDefault(category, Collections.emptyList());
    }

    private static Map<ThreatIntelCategory, List<ReportingSource>> groupByCategory() {
        Map<ThreatIntelCategory, List<ReportingSource>> grouped = new EnumMap<>(ThreatIntelCategory.class);
        for (ReportingSource source : values()) {
            // For example, GTI at slot 1 requires NON_OEM_INT to report at least 2 total slots.
            if (source.slot < 0 || source.slot >= source.category.totalSlots()) {
                throw new IllegalStateException(source + " Slot " + source.slot + " is outside the "
                                                + source.category.totalSlots() + " Slots of " + source.category);
            }
            grouped.computeIfAbsent(source.category, c -> new ArrayList<>()).add(source);
        }
        for (Map.Entry<ThreatIntelCategory, List<ReportingSource>> entry : grouped.entrySet()) {
            List<ReportingSource> sources = entry.getValue();
            // Sorting makes list position follow slot: ZOHO_INT yields TIP, RBI, ZOHO_SOC for
            // slots 0, 1, 2.
            sources.sort(Comparator.comparingInt(ReportingSource::getSlot));
            // Wrapped as unmodifiable so callers of inCategory cannot change the shared grouping.
            entry.setValue(Collections.unmodifiableList(sources));
        }
        return grouped;
    }
}
