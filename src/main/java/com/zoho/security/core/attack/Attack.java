/*
 * One attack found while a request or an outgoing call was checked: a readable name, its AttackMeta
 * kind, a severity and the payload that triggered it (may be null). Attacks are tracked on the API
 * transaction and queued as AttackEvents when the transaction completes.
 */
package com.zoho.security.core.attack;

import com.zoho.security.core.event.WAFOrgEvent;

public class Attack {

    private final String name;

    private final AttackMeta attackMeta;

    private final WAFOrgEvent.SEVERITY_TYPE severity;

    private final String payload;

    private final long time;

    public Attack(String name, AttackMeta attackMeta, WAFOrgEvent.SEVERITY_TYPE severity, String payload) {
        this.name = name;
        this.attackMeta = attackMeta;
        this.severity = severity;
        this.payload = payload;
        this.time = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public AttackMeta getAttackMeta() {
        return attackMeta;
    }

    public WAFOrgEvent.SEVERITY_TYPE getSeverity() {
        return severity;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * When the attack was found, in epoch milliseconds.
     */
    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return name + " (" + attackMeta + ", " + severity + ")";
    }
}
