/*
 * Answers threat-report and TOR IP questions through the built TIP agent. When the agent is
 * missing or a call fails, the answer falls back to an empty report or false. Each IOC type and
 * the TOR IP path keep their own FailureEpisode, shared by all calls on this instance. The TOR IP
 * cooldown time is read by the readiness check handed to TIPAgent.initIfIdle and pushed forward by
 * torIPRequestFailed.
 */
package com.zoho.security.tip;

import com.google.common.base.Ticker;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verdicts answered by the TIP agent.
 * <ul>
 * <li>IOC lookup exception: per {@link IOCType} logged once on the first failure, cleared on the next success. A
 * {@link TIPAgentException} for an invalid IOC is logged at FINE level and marks no failure.</li>
 * <li>TOR IP lookup: when no agent with a TOR IP request is built, the TOR IP request is made, and retried after a
 * one-minute cooldown once it has failed.</li>
 * </ul>
 */
final class AgentVerdicts implements Verdicts {

    private static final Logger LOGGER = Logger.getLogger(AgentVerdicts.class.getName());

    private static final TIPAgentRequirement TOR_IP = TIPAgentRequirement.builder().torIP().build();

    /**
     * One minute in nanoseconds, the same unit that Ticker.read returns.
     */
    private static final long TOR_IP_RETRY_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final Ticker ticker;

    /** Filled up front, so lookups only read the map. */
    private final Map<IOCType, FailureEpisode> lookupFailures = new EnumMap<>(IOCType.class);

    private final FailureEpisode torIPFailures = new FailureEpisode();

    /** Ticker time from which a TOR IP request may be made again. */
    private long nextTorIPRequest;

    AgentVerdicts(Ticker ticker) {
        this.ticker = ticker;
        // Starts at the current reading, so the first TOR IP request is allowed at once.
        this.nextTorIPRequest = ticker.read();
        for (IOCType type : IOCType.values()) {
            lookupFailures.put(type, new FailureEpisode());
        }
    }

    @Override
    public ThreatReport threatReport(String value, IOCType type) {

        Optional<TIPAgent> agent = TIPAgent.built();
        if (!agent.isPresent()) {
            return ThreatReport.empty();
        }

        // Never null for a non-null type, because the constructor put an episode in the map for
        // every IOCType.
        FailureEpisode failures = lookupFailures.get(type);
        try {
            ThreatReport report = agent.get().getThreatReport(value, type);
            failures.succeeded();
            return report;
        } catch (TIPAgentException e) {
            // An invalid IOC is this caller's data, not an outage; it marks no episode.
            LOGGER.log(Level.FINE, "Invalid {0} for a TIP lookup: {1}", new Object[] {type, e.getMessage()});
            return ThreatReport.empty();
        } catch (RuntimeException e) {
            // Only the call that opens the episode logs, and later failures stay silent until a
            // success clears it.
            if (failures.failed()) {
                LOGGER.log(Level.SEVERE, e, () -> "TIP " + type + " lookup failed; answering an empty Threat Report");
            }
            return ThreatReport.empty();
        }
    }

    /**
     * {@code false} while no agent with a TOR IP request is available or the lookup fails. Without such an agent the
     * TOR IP request is made once the cooldown has passed.
     */
    @Override
    public boolean isTorIP(String ip) {
        try {
            // An agent built without a TOR IP request cannot answer, so it is treated here as
            // absent.
            Optional<TIPAgent> agent = TIPAgent.built().filter(TIPAgent::isTorIPRequested);
            if (!agent.isPresent()) {
                agent = TIPAgent.initIfIdle(TOR_IP,
                        () -> ticker.read() - nextTorIPRequest >= 0,
                        this::torIPRequestFailed);
                if (!agent.isPresent()) {
                    return false;
                }
            }
            boolean torIP = agent.get().isTorIP(ip);
            torIPFailures.succeeded();
            return torIP;
        } catch (RuntimeException e) {
            if (torIPFailures.failed()) {
                LOGGER.log(Level.SEVERE, "TOR IP lookup failed; answering not a TOR IP", e);
            }
            return false;
        }
    }

    /**
     * Puts off the next TOR IP request by the cooldown and logs the failure once per episode.
     */
    private void torIPRequestFailed(TIPAgentException e) {
        // Set on every failed request, even while the episode is already open, so each failure
        // restarts the full cooldown.
        nextTorIPRequest = ticker.read() + TOR_IP_RETRY_NANOS;
        if (torIPFailures.failed()) {
            LOGGER.log(Level.SEVERE, "Failed to request TOR IP; Tor lookups answer not a TOR IP until a request succeeds", e);
        }
    }

    /** One recurring failure: reported once when it starts, cleared by a success. Lock-free. */
    private static final class FailureEpisode {

        private final AtomicBoolean open = new AtomicBoolean();

        boolean failed() {
            // True only for the caller that moves the flag from closed to open, which is what
            // limits logging to once per episode.
            return open.compareAndSet(false, true);
        }

        void succeeded() {
            // Writes only when the flag is open, so the usual success path costs a single read.
            if (open.get()) {
                open.set(false);
            }
        }
    }
}
