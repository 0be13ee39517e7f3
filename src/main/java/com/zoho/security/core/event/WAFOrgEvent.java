/*
 * An event the agent reports to the organisation: a name, a severity, the time it happened and the
 * attack kinds it stands for. Events are buffered on the API transaction or pushed by rule actions,
 * queued by the task manager and handed in batches to WAFOrgEventTransferAPIs. getAttack gives the
 * attack kinds as one comma-separated list of AttackMeta names (null when there is none), and
 * toJSON the form a transfer API writes; subclasses add their own fields to it.
 */
package com.zoho.security.core.event;

import com.zoho.security.core.attack.AttackMeta;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class WAFOrgEvent {

    public enum SEVERITY_TYPE {
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }

    private final String eventName;

    private final long time;

    private SEVERITY_TYPE severity = SEVERITY_TYPE.LOW;

    /**
     * Insertion ordered, each kind once.
     */
    private final Set<AttackMeta> attacks = new LinkedHashSet<>();

    public WAFOrgEvent(String eventName) {
        this.eventName = eventName;
        this.time = System.currentTimeMillis();
    }

    public String getEventName() {
        return eventName;
    }

    public long getTime() {
        return time;
    }

    public SEVERITY_TYPE getSeverity() {
        return severity;
    }

    public void setSeverity(SEVERITY_TYPE severity) {
        this.severity = severity;
    }

    /**
     * Records an attack kind for the event; null is ignored.
     */
    protected void addAttack(AttackMeta attackMeta) {
        if (attackMeta != null) {
            attacks.add(attackMeta);
        }
    }

    /**
     * The attack kinds in the order they were added, e.g. "DOS,VULNERABILITY_SCAN"; null when the
     * event names no attack.
     */
    public String getAttack() {
        if (attacks.isEmpty()) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (AttackMeta attack : attacks) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(attack.name());
        }
        return joined.toString();
    }

    /**
     * {"EVENT_NAME", "SEVERITY", "TIME", "ATTACK"}; ATTACK is left out when there is none.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("EVENT_NAME", eventName);
        json.put("SEVERITY", severity.name());
        json.put("TIME", time);
        json.putOpt("ATTACK", getAttack());
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
