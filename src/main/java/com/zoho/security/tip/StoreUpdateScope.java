/*
 * Pairs each update cadence with its scheduler task name and the requirement getter for its
 * interval, and picks out of a requirement the datasets whose own scope is that cadence.
 */
package com.zoho.security.tip;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * The two cadences on which the {@link Store} stays up to date - {@link #TOR_IP} datasets and
 * {@link #CATEGORIES_AND_FILE_HASH} datasets, each with the interval the requirement gives it - each run on its own
 * scheduler.
 */
enum StoreUpdateScope
{
    TOR_IP("TIPStoreUpdate-TorIP", TIPAgentRequirement::getTorIPIntervalMinutes),
    CATEGORIES_AND_FILE_HASH("TIPStoreUpdate-Categories", TIPAgentRequirement::getCategoryIntervalMinutes);

    private final String taskName;
    private final ToIntFunction<TIPAgentRequirement> intervalMinutes;

    StoreUpdateScope(String taskName, ToIntFunction<TIPAgentRequirement> intervalMinutes)
    {
        this.taskName = taskName;
        this.intervalMinutes = intervalMinutes;
    }

    String getTaskName()
    {
        return taskName;
    }

    /** The datasets this scope is responsible for when the {@code requirement} is in place. */
    Set<Dataset> datasetsIn(TIPAgentRequirement requirement)
    {
        // A fresh EnumSet is built on every call; it is empty when the requirement holds none of
        // this scope's datasets.
        Set<Dataset> datasets = EnumSet.noneOf(Dataset.class);
        for (Dataset dataset : requirement.datasets()) {
            if (dataset.getScope() == this) {
                datasets.add(dataset);
            }
        }
        return datasets;
    }

    int intervalMinutes(TIPAgentRequirement requirement)
    {
        return intervalMinutes.applyAsInt(requirement);
    }
}
