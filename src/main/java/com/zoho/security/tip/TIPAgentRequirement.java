/*
 * Describes an immutable request for threat categories, TOR IP and premium file hash data, each
 * with a fetch interval. The Builder checks interval bounds and allowed combinations. union merges
 * two requests, and the constructor works out the dataset set once. TIPAgent.merge relies on
 * equals to detect a union that changed nothing.
 */
package com.zoho.security.tip;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * The indicator datasets and fetch intervals the TIP Agent must hold.
 *
 * <p>Requirements combine by {@link #union}, which only widens: the combined requirement holds the
 * categories and flags of both.</p>
 *
 * <p>The interval of a combined requirement is the minimum among the requirements that request the
 * corresponding datasets.</p>
 */
public final class TIPAgentRequirement {

    /**
     * Interval bounds are inclusive and are enforced only by the Builder; union takes a minimum of
     * values that are already within these bounds.
     */
    public static final int MIN_TOR_IP_INTERVAL_MINUTES = 15;
    public static final int MAX_TOR_IP_INTERVAL_MINUTES = 360;
    public static final int DEFAULT_TOR_IP_INTERVAL_MINUTES = 30;

    public static final int MIN_CATEGORY_INTERVAL_MINUTES = 60;
    public static final int MAX_CATEGORY_INTERVAL_MINUTES = 360;
    public static final int DEFAULT_CATEGORY_INTERVAL_MINUTES = 360;

    /** What an agent with no configured rule requires: nothing at all. */
    static final TIPAgentRequirement NOTHING = new TIPAgentRequirement(
            Collections.emptySet(), false, false,
            DEFAULT_TOR_IP_INTERVAL_MINUTES, DEFAULT_CATEGORY_INTERVAL_MINUTES);

    private final Set<ThreatIntelCategory> categories;
    private final boolean torIP;
    private final boolean premiumFileHash;
    private final int torIPIntervalMinutes;
    private final int categoryIntervalMinutes;
    /**
     * Derived from the other fields, so equals and hashCode leave it out.
     */
    private final Set<Dataset> datasets;

    private TIPAgentRequirement(Collection<ThreatIntelCategory> categories, boolean torIP,
                                boolean premiumFileHash, int torIPIntervalMinutes,
                                int categoryIntervalMinutes) {

        // Copied into an immutable set, so later changes to the Builder's set do not affect this
        // instance.
        this.categories = Sets.immutableEnumSet(categories);
        this.torIP = torIP;
        this.premiumFileHash = premiumFileHash;
        this.torIPIntervalMinutes = torIPIntervalMinutes;
        this.categoryIntervalMinutes = categoryIntervalMinutes;
        this.datasets = datasets(this.categories, torIP, premiumFileHash);
    }

    public static Builder builder() {

        return new Builder();
    }

    public Set<ThreatIntelCategory> getCategories() {

        return categories;
    }

    public boolean isTorIPRequested() {

        return torIP;
    }

    /** Whether the premium File Hash dataset is requested along with the categories. */
    public boolean isPremiumFileHashRequested() {

        return premiumFileHash;
    }

    public int getTorIPIntervalMinutes() {

        return torIPIntervalMinutes;
    }

    public int getCategoryIntervalMinutes() {

        return categoryIntervalMinutes;
    }

    /**
     * The requirement that satisfies both. Each interval is the minimum of the intervals of the
     * requirements that request the corresponding datasets.
     */
    TIPAgentRequirement union(TIPAgentRequirement other) {

        // Example: A has {BLACKLIST_IOCS} at 120 minutes and no TOR IP; B has TOR IP at 60 minutes
        // and no categories. The result has both, TOR IP at 60 and categories at 120, because each
        // side's unused default is ignored.
        Set<ThreatIntelCategory> union = EnumSet.noneOf(ThreatIntelCategory.class);
        union.addAll(categories);
        union.addAll(other.categories);

        int torIPInterval = unionInterval(torIP, torIPIntervalMinutes,
                other.torIP, other.torIPIntervalMinutes);
        // For this interval, a side counts as requesting only when it has at least one category.
        int categoryInterval = unionInterval(!categories.isEmpty(), categoryIntervalMinutes,
                !other.categories.isEmpty(), other.categoryIntervalMinutes);

        return new TIPAgentRequirement(union, torIP || other.torIP,
                premiumFileHash || other.premiumFileHash, torIPInterval, categoryInterval);
    }

    // An absent dataset contributes nothing, so its default interval cannot pull the present
    // one below what asked for it.
    private static int unionInterval(boolean requested, int minutes,
                                     boolean otherRequested, int otherMinutes) {

        // When neither side requests the dataset, this side's value is kept. Example:
        // NOTHING.union(a request for TOR IP only, with its category interval set to 60) keeps
        // NOTHING's 360.
        if (!otherRequested) {

            return minutes;
        }
        if (!requested) {

            return otherMinutes;
        }

        // Both sides request the dataset, so the shorter wins: 90 and 60 give 60.
        return Math.min(minutes, otherMinutes);
    }

    /** The datasets to load and keep updated. */
    Set<Dataset> datasets() {

        return datasets;
    }

    private static Set<Dataset> datasets(Set<ThreatIntelCategory> categories, boolean torIP,
                                         boolean premiumFileHash) {

        // Example: {OEM_INT} with TOR IP and no premium gives ZOHO_INT, Dataset.of(OEM_INT),
        // COMMUNITY_FILE_HASH and TOR_IP. The set is an EnumSet, so a Dataset added twice is held
        // once.
        Set<Dataset> datasets = EnumSet.noneOf(Dataset.class);
        if (!categories.isEmpty()) {

            // ZOHO_INT is held whenever any category is requested.
            datasets.add(Dataset.ZOHO_INT);
            for (ThreatIntelCategory category : categories) {

                datasets.add(Dataset.of(category));
            }
            // Community file hashes come with any category, and premium ones come only on top of a
            // category.
            datasets.add(Dataset.COMMUNITY_FILE_HASH);
            if (premiumFileHash) {

                datasets.add(Dataset.PREMIUM_FILE_HASH);
            }
        }
        if (torIP) {

            datasets.add(Dataset.TOR_IP);
        }

        return Sets.immutableEnumSet(datasets);
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }
        if (!(other instanceof TIPAgentRequirement)) {
            return false;
        }
        TIPAgentRequirement that = (TIPAgentRequirement) other;

        // Intervals take part in equality, so a request that only shortens an interval still
        // counts as a change for merge.
        return categories.equals(that.categories) && torIP == that.torIP
                && premiumFileHash == that.premiumFileHash
                && torIPIntervalMinutes == that.torIPIntervalMinutes
                && categoryIntervalMinutes == that.categoryIntervalMinutes;
    }

    @Override
    public int hashCode() {

        return Objects.hash(categories, torIP, premiumFileHash,
                torIPIntervalMinutes, categoryIntervalMinutes);
    }

    @Override
    public String toString() {

        return "TIPAgentRequirement[categories=" + categories + ", torIP=" + torIP
                + ", premiumFileHash=" + premiumFileHash
                + ", torIPIntervalMinutes=" + torIPIntervalMinutes
                + ", categoryIntervalMinutes=" + categoryIntervalMinutes + "]";
    }

    /**
     * Interval setters reject values outside their bounds at once; build() checks only the
     * combination of flags and categories.
     */
    public static final class Builder {

        private final Set<ThreatIntelCategory> categories = EnumSet.noneOf(ThreatIntelCategory.class);

        private boolean torIP;

        private boolean premiumFileHash;

        private int torIPIntervalMinutes = DEFAULT_TOR_IP_INTERVAL_MINUTES;

        private int categoryIntervalMinutes = DEFAULT_CATEGORY_INTERVAL_MINUTES;

        private Builder() {
        }

        public Builder category(ThreatIntelCategory category) {

            // Null is rejected, and adding the same category twice has no effect.
            this.categories.add(Objects.requireNonNull(category, "category"));
            return this;
        }

        public Builder torIP() {

            this.torIP = true;
            return this;
        }

        /** Add the premium File Hash dataset; the requirement must also request a category. */
        public Builder premiumFileHash() {

            this.premiumFileHash = true;
            return this;
        }

        public Builder torIPIntervalMinutes(int minutes) {

            this.torIPIntervalMinutes = checkBounds(minutes,
                    MIN_TOR_IP_INTERVAL_MINUTES, MAX_TOR_IP_INTERVAL_MINUTES);
            return this;
        }

        public Builder categoryIntervalMinutes(int minutes) {

            this.categoryIntervalMinutes = checkBounds(minutes,
                    MIN_CATEGORY_INTERVAL_MINUTES, MAX_CATEGORY_INTERVAL_MINUTES);
            return this;
        }

        public TIPAgentRequirement build() {

            // Both checks together mean a built requirement always asks for at least one dataset,
            // and premium file hash always comes with a category.
            if (!torIP && categories.isEmpty()) {

                throw new IllegalStateException(
                        "A TIP Agent Requirement must request TOR IP or a Category");
            }
            if (premiumFileHash && categories.isEmpty()) {

                throw new IllegalStateException(
                        "A TIP Agent Requirement requesting Premium File Hash must request a Category");
            }

            return new TIPAgentRequirement(categories, torIP, premiumFileHash,
                    torIPIntervalMinutes, categoryIntervalMinutes);
        }

        /**
         * Bounds are inclusive: for TOR IP, 15 and 360 pass and 14 throws.
         */
        private static int checkBounds(int minutes, int min, int max) {

            if (minutes < min || minutes > max) {

                throw new IllegalArgumentException(
                        "Interval must be " + min + "-" + max + " minutes, got: " + minutes);
            }

            return minutes;
        }
    }
}
