/*
 * Keeps one process-wide threat-intelligence agent that is built lazily and whose requirement only
 * ever grows. The static entry points init, initIfIdle and apply all end in initLocked while
 * holding INIT_LOCK. On the first call, initLocked builds a Store and StoreUpdater from the
 * current Wiring; on every call it then widens the agent's requirement through merge, which loads
 * any new datasets. The search methods check their input, ask the Store, and getThreatReport turns
 * the hits into an action using the shared threshold snapshot. reset drops the built agent under
 * the same lock and stops its updater, so the next init builds a fresh one.
 */
package com.zoho.security.tip;

import com.google.common.base.Ticker;
import com.google.common.collect.Sets;
import com.zoho.security.agent.WAFAgentScheduler;
import com.zoho.security.util.IPUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are created only by build(), so at most one is reachable through built at a time.
 */
public class TIPAgent {

    private static final Logger LOGGER = Logger.getLogger(TIPAgent.class.getName());

    /**
     * Serializes every write to built, wiring and requirement, and every Store load, so two inits
     * never build twice or load concurrently.
     */
    private static final ReentrantLock INIT_LOCK = new ReentrantLock();

    /**
     * Volatile so the lock-free built() accessor sees the latest agent; it is empty until the
     * first successful build and again after reset.
     */
    private static volatile Optional<TIPAgent> built = Optional.empty();

    // Production wiring by default; reset() swaps it before a fresh build.
    static final class Wiring {
        static final Wiring PRODUCTION = new Wiring(
                Paths.get(TIPAgentConstants.TIP_AGENT_V2_DEFAULT_DIRECTORY_PATH),
                () -> new HttpTIPDownloadPort(Boolean.getBoolean(TIPAgentConstants.TIP_AGENT_DEV_SYS_PROPERTY)),
                () -> WAFAgentScheduler.detached(1));

        private final Path storeDir;
        private final Supplier<TIPDownloadPort> downloadPort;
        private final Supplier<WAFAgentScheduler> schedulers;

        Wiring(Path storeDir, Supplier<TIPDownloadPort> downloadPort, Supplier<WAFAgentScheduler> schedulers) {
            this.storeDir = storeDir;
            this.downloadPort = downloadPort;
            this.schedulers = schedulers;
        }
    }

    /**
     * Read only by build() and written only by reset(), both under INIT_LOCK, so it needs no
     * volatile.
     */
    private static Wiring wiring = Wiring.PRODUCTION;

    // File-hash types are searched in this order; the first match is reported with 100% confidence.
    private static final FileHashType[] FILE_HASH_SEARCH_ORDER = {
            FileHashType.COMMUNITY_FILEHASH_DAILY, FileHashType.COMMUNITY_FILEHASH_MAIN,
            FileHashType.PREMIUM_FILEHASH_DAILY, FileHashType.PREMIUM_FILEHASH_MAIN};

    /**
     * Replaced by apply() without taking INIT_LOCK; getThreatReport reads it once per call, so a
     * report never mixes two snapshots.
     */
    private static volatile ThresholdConfiguration thresholdConfiguration = ThresholdConfiguration.defaults();

    /**
     * One instance for the whole process; it does not depend on any built agent, and reset() does
     * not touch it.
     */
    private static final Verdicts VERDICTS = new AgentVerdicts(Ticker.systemTicker());

    private final Store store;
    private final StoreUpdater storeUpdater;
    // Sole writer: merge() runs only inside INIT_LOCK, so reads need no stronger semantics
    // than volatile — the lock orders the writer before any reader.
    private volatile TIPAgentRequirement requirement = TIPAgentRequirement.NOTHING;

    /**
     * The updater reads requirement through a supplier, so it sees later widenings without being
     * rebuilt.
     */
    private TIPAgent(Store store, TIPDownloadPort tip, Supplier<WAFAgentScheduler> newScheduler) {
        this.store = store;
        this.storeUpdater = new StoreUpdater(store, tip, newScheduler, () -> requirement);
    }

    /**
     * Initialize the TIP Agent for the given {@code requirement}.
     *
     * @param requirement The Requirement
     * @throws TIPAgentException If the TIP Agent cannot be built, or widened by {@code requirement}
     */
    public static TIPAgent init(TIPAgentRequirement requirement) throws TIPAgentException {

        // Checked before locking, so a null request fails at once and never reaches initLocked.
        Objects.requireNonNull(requirement, "requirement");

        INIT_LOCK.lock();
        try {

            return initLocked(requirement);
        } finally {

            INIT_LOCK.unlock();
        }
    }

    /**
     * Initialize the TIP Agent for the given {@code requirement}, unless another initialization
     * currently holds the lock or {@code due} reports that initialization is not needed.
     * <p>
     * The lock is only tried, never waited for. The predicate {@code due} is evaluated after the
     * lock is acquired. A {@link TIPAgentException} is reported to {@code failed} instead of being
     * thrown.
     * </p>
     *
     * @param requirement The Requirement
     * @param due         Whether initialization is due
     * @param failed      Invoked with a {@link TIPAgentException} raised by the initialization
     * @return The {@code TIPAgent} initialized for {@code requirement}, or an empty {@code Optional} if
     * the lock is held elsewhere, init is not due, or init failed
     */
    static Optional<TIPAgent> initIfIdle(TIPAgentRequirement requirement, BooleanSupplier due,
                                         Consumer<TIPAgentException> failed) {

        // tryLock returns false immediately while another init, reload or reset holds the lock, so
        // this caller never blocks.
        if (!INIT_LOCK.tryLock()) {

            return Optional.empty();
        }
        try {

            // due is checked while the lock is held, so no other init can run between the check
            // and the init it allows.
            return due.getAsBoolean() ? initFailOpen(requirement, failed) : Optional.empty();
        } finally {

            INIT_LOCK.unlock();
        }
    }

    /**
     * The caller must already hold INIT_LOCK. The failure goes to the callback, so lock-holding
     * callers can always release the lock in their finally block.
     */
    private static Optional<TIPAgent> initFailOpen(TIPAgentRequirement requirement,
                                                   Consumer<TIPAgentException> failed) {
        try {

            return Optional.of(initLocked(requirement));
        } catch (TIPAgentException e) {

            failed.accept(e);
            return Optional.empty();
        }
    }

    /**
     * The caller must hold INIT_LOCK. IOException from creating the Store and any RuntimeException
     * from building or merging are wrapped as TIPAgentException. If build fails, built stays empty
     * and the next call tries again.
     */
    private static TIPAgent initLocked(TIPAgentRequirement requirement) throws TIPAgentException {

        try {

            Optional<TIPAgent> current = built;
            TIPAgent agent;
            if (current.isPresent()) {
                agent = current.get();
            } else {
                agent = build();
                // Published only after build succeeds, so readers never see an agent whose Store
                // failed to open.
                built = Optional.of(agent);
            }

            // Runs for existing agents too; because union only widens, a request equal to or
            // narrower than the current one changes nothing.
            agent.merge(requirement);
            return agent;
        } catch (IOException | RuntimeException e) {

            throw new TIPAgentException("Unable to init the TIP Agent with " + requirement, e);
        }
    }

    private static TIPAgent build() throws IOException {

        Store store = new Store(wiring.storeDir);
        TIPAgent agent = new TIPAgent(store, wiring.downloadPort.get(), wiring.schedulers);
        LOGGER.log(Level.INFO, "TIP Agent built at {0}", store.getStoreDir());
        return agent;
    }

    /**
     * Example: before holds {BLACKLIST_IOCS} and the request adds TOR IP, so after also holds
     * TOR_IP and only that dataset is loaded. A request that only lowers an interval changes
     * equals, so follow runs with an empty set to load. If load or follow throws, requirement
     * keeps its old value, so the next call retries the widening.
     */
    private void merge(TIPAgentRequirement requested) {

        TIPAgentRequirement before = requirement;
        TIPAgentRequirement after = before.union(requested);
        if (after.equals(before)) {
            return;
        }

        // Only the newly requested datasets load; existing ones stay loaded.
        store.load(Sets.difference(after.datasets(), before.datasets()));
        storeUpdater.follow(after);
        // Assigned last, so the updater's supplier and isTorIPRequested see the wider requirement
        // only after its datasets are loaded and followed.
        requirement = after;
        LOGGER.log(Level.INFO, "TIP Agent widened to {0}", after);
    }

    /**
     * Reload the in-memory indicator stores of every requested dataset from the installed files.
     */
    public void reloadIndicators() {

        // Locked so a reload cannot overlap a merge that is loading datasets or a reset.
        INIT_LOCK.lock();
        try {

            store.load(requirement.datasets());
            LOGGER.log(Level.INFO, "TIP Agent reloaded Indicators from {0}", store.getStoreDir());
        } finally {

            INIT_LOCK.unlock();
        }
    }

    public List<IndicatorDetails> searchIPv4(String ipv4) throws TIPAgentException {

        // Private addresses return no hits before validity is checked, and never reach the Store.
        if (ipv4 == null || IPUtil.isPrivateIP(ipv4)) {

            return Collections.emptyList();
        } else if (!IPUtil.isValidIPv4(ipv4)) {

            // The message is the error code's text, so callers can match on it.
            throw new TIPAgentException(TIPAgentException.TIPAgentErrorCode.INVALID_IP_ADDRESS.getMessage());
        }

        return this.store.search(ipv4, IOCType.IPV4);
    }

    public List<IndicatorDetails> searchIPv6(String ipv6) throws TIPAgentException {

        if (ipv6 == null) {

            return Collections.emptyList();
        } else if (!IPUtil.isValidIPv6(ipv6)) {

            throw new TIPAgentException(TIPAgentException.TIPAgentErrorCode.INVALID_IP_ADDRESS.getMessage());
        }

        return this.store.search(ipv6, IOCType.IPV6);
    }

    /**
     * Domains and URLs are not checked for format; any non-null string goes straight to the Store.
     */
    public List<IndicatorDetails> searchDomain(String domain) throws TIPAgentException {

        if (domain == null) {

            return Collections.emptyList();
        }

        return this.store.search(domain, IOCType.DOMAIN);
    }

    public List<IndicatorDetails> searchUrl(String url) throws TIPAgentException {

        if (url == null) {

            return Collections.emptyList();
        }

        return store.search(url, IOCType.URL);
    }

    /**
     * Only IPv4 addresses are looked up. IPv6, malformed or private input returns false instead of
     * throwing.
     */
    public boolean isTorIP(String ip) {

        if (ip == null) {
            return false;
        } else if (IPUtil.isValidIPv4(ip)) {

            if (IPUtil.isPrivateIP(ip)) {

                return false;
            }

            return this.store.isTorIPv4(ip);
        }

        return false;
    }

    /**
     * A null hash gives an empty list, and the hash is not checked for format; the result holds at
     * most one entry.
     */
    public List<IndicatorDetails> searchFileHash(String hash) throws TIPAgentException {

        if (hash == null) {
            return Collections.emptyList();
        }

        for (FileHashType type : FILE_HASH_SEARCH_ORDER) {
            if (store.containsFileHash(hash, type)) {
                return Collections.singletonList(new IndicatorDetails(type.getReportedBy(), 100));
            }
        }

        return Collections.emptyList();
    }

    /**
     * Is the queried value a threat IOC?
     * @param value the value to search
     * @param type the IOC type of {@code value}
     * @return ThreatReport
     * @throws TIPAgentException if the value is invalid or the type is unsupported
     */
    public ThreatReport getThreatReport(String value, IOCType type) throws TIPAgentException {

        // File hashes are not handled here; searchIOC accepts only the four network types.
        // Example: a null value with DOMAIN gives an empty list, so the report is the shared empty
        // one with no action type.
        List<IndicatorDetails> indicators = searchIOC(value, type);

        if (indicators.isEmpty()) {
            return ThreatReport.empty();
        }

        // The action type comes from the threshold snapshot current at this moment and may be
        // empty.
        return new ThreatReport(thresholdConfiguration.actionTypeOf(indicators), indicators);
    }

    private List<IndicatorDetails> searchIOC(String value, IOCType type) throws TIPAgentException {

        switch (type) {

            case DOMAIN:
                return searchDomain(value);

            case URL:
                return searchUrl(value);

            case IPV4:
                return searchIPv4(value);

            case IPV6:
                return searchIPv6(value);

            default:
                // Any other IOCType constant ends up here and is reported as unsupported.
                throw new TIPAgentException("Unsupported IOC Type: " + type);
        }
    }

    /**
     * Applies the config snapshot.
     * <p>
     * Thresholds are replaced on every call. When a requirement is present, the TIP Agent is
     * initialized for it under {@code INIT_LOCK}.
     * <p>
     * A requirement init that fails is logged, not thrown; the next config load re-applies the
     * requirement and retries the init.
     *
     * @param thresholds  the action thresholds of this config version
     * @param requirement the requirement this config version's TIP rules need, if any
     */
    public static void apply(ThresholdConfiguration thresholds, Optional<TIPAgentRequirement> requirement) {

        // Thresholds are replaced before the requirement check, so a config with no TIP rules
        // still updates them.
        thresholdConfiguration = Objects.requireNonNull(thresholds, "thresholds");

        if (!requirement.isPresent()) {
            return;
        }

        // Unlike initIfIdle, this waits for the lock, so a config load's requirement is never
        // skipped because another init is running.
        INIT_LOCK.lock();
        try {

            initFailOpen(requirement.get(),
                    e -> LOGGER.log(Level.SEVERE, "TIP Agent init failed on a config load; the next load retries it", e));
        } finally {

            INIT_LOCK.unlock();
        }
    }

    public static Verdicts verdicts() {
        return VERDICTS;
    }

    // Accessors reachable only from within the com.zoho.security.tip package.
    static Optional<TIPAgent> built() {

        // A snapshot that may be empty; callers must not assume that a later call returns the same
        // agent.
        return built;
    }

    /**
     * Reads the volatile requirement without the lock, so it reflects the last completed merge.
     */
    boolean isTorIPRequested() {

        return requirement.isTorIPRequested();
    }

    // Takes INIT_LOCK so it cannot interleave with a build/init in flight.
    static void reset(Wiring next) {

        INIT_LOCK.lock();
        try {

            // built is cleared and wiring replaced before the old updater is shut down, so the
            // next init builds with the new wiring and never returns the dropped agent.
            Optional<TIPAgent> dropped = built;
            built = Optional.empty();
            wiring = Objects.requireNonNull(next);
            dropped.ifPresent(agent -> agent.storeUpdater.shutdown());
        } finally {

            INIT_LOCK.unlock();
        }
    }
}
