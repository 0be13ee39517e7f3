/*
 * Holds the result of one threat lookup: an optional action and the matching indicators. It is
 * treated as malicious only when the action is BLOCKING.
 */
package com.zoho.security.tip;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ThreatReport{

    /**
     * Shared by every lookup that finds nothing; it has no action and no indicators.
     */
    private static final ThreatReport EMPTY = new ThreatReport(Optional.empty(), Collections.emptyList());

    private final Optional<ActionType> actionType;

    private final List<IndicatorDetails> indicators;


    public ThreatReport(Optional<ActionType> actionType, List<IndicatorDetails> indicators) {
        this.actionType = Objects.requireNonNull(actionType, "actionType");
        // An unmodifiable view, not a copy, so changes made through the caller's list still show
        // up here.
        this.indicators = Collections.unmodifiableList(indicators);
    }

    public static ThreatReport empty() {
        return EMPTY;
    }

    public Optional<ActionType> getActionType() {
        return actionType;
    }

    public List<IndicatorDetails> getIndicators() {
        return indicators;
    }

    public boolean hasIndicators() {
        return !indicators.isEmpty();
    }

    /**
     * MONITORING or no action at all gives false; only BLOCKING gives true.
     */
    public boolean isMalicious() {
        return actionType.filter(ActionType.BLOCKING::equals).isPresent();
    }

    public enum ActionType {
        BLOCKING, MONITORING
    }
}
