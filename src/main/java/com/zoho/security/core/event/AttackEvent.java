/*
 * The event reporting one tracked Attack: named after the attack, with its severity and kind, and
 * its payload in the JSON form.
 */
package com.zoho.security.core.event;

import com.zoho.security.core.attack.Attack;

import org.json.JSONObject;

public class AttackEvent extends WAFOrgEvent {

    private final Attack attack;

    public AttackEvent(Attack attack) {
        super(attack.getName());
        this.attack = attack;
        addAttack(attack.getAttackMeta());
        if (attack.getSeverity() != null) {
            setSeverity(attack.getSeverity());
        }
    }

    public Attack getTrackedAttack() {
        return attack;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.putOpt("PAYLOAD", attack.getPayload());
        return json;
    }
}
