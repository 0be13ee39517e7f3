/*
 * Keeps the Store in step with a changing requirement, running downloads on one scheduler per
 * update scope. follow compares the current requirement with the next one. It queues a one-off
 * download for newly added datasets and (re)schedules a PeriodicTask that reads the current
 * requirement each time it runs. Every download passes through updateDataset and
 * update(DatasetFile), which hand the stored copy's hash to the TIP port and map the reply status
 * to an Outcome. Only Store.replace changes a copy, so failures leave lookups on the old data.
 */
package com.zoho.security.tip;

import com.google.common.collect.Sets;
import com.zoho.security.agent.WAFAgentScheduleTask;
import com.zoho.security.agent.WAFAgentScheduler;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads the datasets the current requirement asks for - added datasets once on the scope's scheduler, every
 * dataset on its cadence - and replaces the stored copy when a download is returned, never dropping a copy it holds.
 */
final class StoreUpdater {
    private static final Logger LOGGER = Logger.getLogger(StoreUpdater.class.getName());

    /** How one dataset file's download was handled. */
    private enum Outcome
    {
        /** A download was returned and stored. */
        REPLACED,
        /** 304: the stored copy is current, nothing was downloaded. */
        UNCHANGED,
        /** 401: the server rejected the credential. */
        UNAUTHORIZED,
        /** The stored copy was kept for any other reason. */
        KEPT
    }

    private final Store store;
    private final TIPDownloadPort tip;
    private final Supplier<WAFAgentScheduler> newScheduler;
    private final Supplier<TIPAgentRequirement> requirement;
    private final Map<StoreUpdateScope, WAFAgentScheduler> schedulers = new EnumMap<>(StoreUpdateScope.class);
    /**
     * Holds the datasets currently refused with 401, so the warning is logged once per outage; it
     * is a concurrent set because tasks on both schedulers update it.
     */
    private final Set<Dataset> unauthorized = ConcurrentHashMap.newKeySet();

    StoreUpdater(Store store, TIPDownloadPort tip, Supplier<WAFAgentScheduler> newScheduler, Supplier<TIPAgentRequirement> requirement) {
        this.store = store;
        this.tip = tip;
        this.newScheduler = newScheduler;
        this.requirement = requirement;
        // Old directories are cleaned up on the category scheduler.
        schedulerFor(StoreUpdateScope.CATEGORIES_AND_FILE_HASH).scheduleOrReplaceTask(new TIPOldDirectoryCleanUpTask());
    }

    /**
     * Moves from the current requirement to the {@code after} one: datasets the new requirement adds are downloaded
     * once on the scope's scheduler, scopes that become needed or whose cadence shortens are (re)scheduled, and
     * existing copies already loaded into the {@link Store} keep answering lookups.
     */
    void follow(TIPAgentRequirement after) {
        TIPAgentRequirement before = requirement.get();
        for (StoreUpdateScope scope : StoreUpdateScope.values()) {
            Set<Dataset> held = scope.datasetsIn(before);
            // A view of the datasets the new requirement adds; removed datasets need nothing here,
            // because periodic runs read the requirement afresh.
            Set<Dataset> gained = Sets.difference(scope.datasetsIn(after), held);

            if (!gained.isEmpty()) {
                // Copied so the one-off task keeps this exact set even if the requirements behind
                // the view change before it runs.
                Set<Dataset> copy = Sets.immutableEnumSet(gained);
                schedulerFor(scope).runOnce(() -> updateLogged(copy));
            }

            int intervalMinutes = scope.intervalMinutes(after);
            // A scope is scheduled when it gets its first datasets or when its interval shrinks.
            // Going from 60 to 30 minutes reschedules, while 30 to 60 leaves the existing
            // 30-minute task running.
            boolean firstDatasets = held.isEmpty() && !gained.isEmpty();
            boolean shorterInterval = !held.isEmpty() && intervalMinutes < scope.intervalMinutes(before);
            if (firstDatasets || shorterInterval) {
                // The interval is passed in milliseconds, so 30 minutes becomes 1,800,000.
                schedulerFor(scope).scheduleOrReplaceTask(new PeriodicTask(scope, TimeUnit.MINUTES.toMillis(intervalMinutes)));
            }
        }
    }

    /** Shuts down every scheduler. */
    void shutdown() {
        for (WAFAgentScheduler scheduler : schedulers.values()) {
            scheduler.shutdown();
        }
    }

    private WAFAgentScheduler schedulerFor(StoreUpdateScope scope) {
        // Schedulers are created lazily per scope, so a scope that is never needed starts none.
        return schedulers.computeIfAbsent(scope, s -> newScheduler.get());
    }

    /** Downloads the given datasets exactly once. */
    void update(Collection<Dataset> datasets) {
        for (Dataset dataset : datasets) {
            updateDataset(dataset);
        }
    }

    private void updateLogged(Collection<Dataset> datasets) {
        LOGGER.log(Level.INFO, "Starting TIP store update: {0}", datasets);
        try {
            update(datasets);
        } catch (RuntimeException e) {
            // Runtime failures are logged and swallowed, so one failed round does not escape into
            // the scheduler.
            LOGGER.log(Level.SEVERE, "TIP store update failed", e);
        }
    }

    private void updateDataset(Dataset dataset) {
        boolean served = false;
        boolean refused = false;
        for (DatasetFile<?> file : dataset.getFiles()) {
            Outcome outcome = update(file);
            // A dataset counts as served if any of its files was replaced or confirmed current.
            served |= outcome == Outcome.REPLACED || outcome == Outcome.UNCHANGED;
            refused |= outcome == Outcome.UNAUTHORIZED;
        }
        // A 401 on any file takes precedence over success on others, so a partly refused dataset
        // stays marked.
        if (refused) {
            // Warned once per outage rather than on every round.
            if (unauthorized.add(dataset)) {
                LOGGER.log(Level.WARNING, "401 for {0}; keeping the current copy", dataset);
            }
        } else if (served) {
            // Clearing the mark re-arms the warning for the next outage; a round in which every
            // file was KEPT changes nothing.
            unauthorized.remove(dataset);
        }
    }

    private Outcome update(DatasetFile<?> file) {
        // try-with-resources closes the response. An empty hash means no loaded copy, so the port
        // is asked without one.
        try (TIPDownloadPort.Response response = tip.fetch(file, store.copyHash(file))) {
            int status = response.getStatus();
            if (status == 200) {
                // A failing replace throws IOException, which the catch below turns into KEPT.
                store.replace(file, response.getBody());
                LOGGER.log(Level.INFO, "Replaced {0} with its download", file);
                return Outcome.REPLACED;
            }
            if (status == 304) {
                return Outcome.UNCHANGED;
            }
            if (status == 401) {
                // A credential the datasets can't be read with.
                return Outcome.UNAUTHORIZED;
            }
            // Any other status, for example 500, is logged with the file, and the current copy is
            // kept.
            LOGGER.log(Level.WARNING, "{0} for {1}; keeping the current copy", new Object[] {Integer.toString(status), file});
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to download {0}; keeping the current copy: {1}", new Object[] {file, e.getMessage()});
        }
        return Outcome.KEPT;
    }

    private final class PeriodicTask extends WAFAgentScheduleTask {
        private final StoreUpdateScope scope;
        private final long intervalMs;

        PeriodicTask(StoreUpdateScope scope, long intervalMs) {
            super(scope.getTaskName());
            this.scope = scope;
            this.intervalMs = intervalMs;
        }

        @Override
        protected void process() {
            // Reads the requirement when the task fires, so datasets added or dropped since
            // scheduling are taken into account.
            updateLogged(scope.datasetsIn(requirement.get()));
        }

        @Override
        public long getScheduleDelay() {
            // Delay and period both equal the interval fixed when follow created the task.
            return intervalMs;
        }

        @Override
        public long getScheduleTime() {
            return intervalMs;
        }
    }
}
