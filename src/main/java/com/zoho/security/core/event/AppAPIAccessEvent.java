/*
 * An event about one access to an application HTTP API: the event name, the request's path, method
 * and remote address, and, when a rule raised it, the rule and policy ids (-1 otherwise). attack()
 * marks the access as an attack of a kind, with the payload and the field it was found in when
 * known, and whether the access was blocked or only suspected.
 */
package com.zoho.security.core.event;

import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.attack.AttackMeta;

import org.json.JSONObject;

public class AppAPIAccessEvent extends WAFOrgEvent {

    private final String path;

    private final String method;

    private final String remoteAddr;

    private final long ruleAutoId;

    private final long policyAutoId;

    private String attackPayload;

    private String attackedField;

    private boolean blocked;

    public AppAPIAccessEvent(String eventName, HttpAPIDefinition apiDefinition) {
        this(eventName, apiDefinition, -1, -1);
    }

    public AppAPIAccessEvent(String eventName, HttpAPIDefinition apiDefinition, long ruleAutoId, long policyAutoId) {
        super(eventName);
        this.path = apiDefinition.getPath();
        this.method = apiDefinition.getMethod();
        this.remoteAddr = apiDefinition.getRemoteAddr();
        this.ruleAutoId = ruleAutoId;
        this.policyAutoId = policyAutoId;
    }

    /**
     * @param attackMeta the attack kind; null records no kind
     * @param attackPayload the offending value, may be null
     * @param attackedField the request part it was found in, may be null
     * @param blocked whether the access was refused
     */
    public void attack(AttackMeta attackMeta, String attackPayload, String attackedField, boolean blocked) {
        addAttack(attackMeta);
        this.attackPayload = attackPayload;
        this.attackedField = attackedField;
        this.blocked = blocked;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public long getRuleAutoId() {
        return ruleAutoId;
    }

    public long getPolicyAutoId() {
        return policyAutoId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.putOpt("PATH", path);
        json.putOpt("METHOD", method);
        json.putOpt("REMOTE_IP", remoteAddr);
        if (ruleAutoId != -1) {
            json.put("RULE_ID", ruleAutoId);
        }
        if (policyAutoId != -1) {
            json.put("POLICY_ID", policyAutoId);
        }
        json.putOpt("PAYLOAD", attackPayload);
        json.putOpt("FIELD", attackedField);
        json.put("BLOCKED", blocked);
        return json;
    }
}
