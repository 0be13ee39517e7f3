/*
 * A configured rule of a protection policy, read from its data: NAME, RULE_AUTO_ID (-1 when
 * absent), ENABLED (true when absent), EXPIRY_TIME (epoch milliseconds after which the rule no
 * longer applies; none when absent) and ACTION, what to do when the rule matches (ALLOW, BLOCK or
 * EVENT, any case). Subclasses read the rule's own criteria.
 */
package com.zoho.security.core.rule;

import com.zoho.security.core.rule.action.Action;
import com.zoho.security.core.rule.action.BlockAction;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class Rule {

    public static final String NAME = "NAME";
    public static final String RULE_AUTO_ID = "RULE_AUTO_ID";
    public static final String ENABLED = "ENABLED";
    public static final String EXPIRY_TIME = "EXPIRY_TIME";
    public static final String ACTION = "ACTION";

    private final String name;

    private final long ruleAutoId;

    private final boolean enabled;

    private final long expiryTime;

    private final List<Action> actions;

    /**
     * @throws IllegalArgumentException when ACTION is missing or unknown, or an id or time is not
     *         a whole number
     */
    protected Rule(DataFormat<?> data) {
        this.name = data.getString(NAME);
        this.ruleAutoId = data.get(RULE_AUTO_ID) == null ? -1 : WAFCommonUtil.toLong(data.get(RULE_AUTO_ID));
        this.enabled = data.get(ENABLED) == null || WAFCommonUtil.toBoolean(data.get(ENABLED));
        this.expiryTime = data.get(EXPIRY_TIME) == null ? -1 : WAFCommonUtil.toLong(data.get(EXPIRY_TIME));
        String action = data.getString(ACTION);
        if (!WAFCommonUtil.isValid(action)) {
            throw new IllegalArgumentException("Rule " + name + " has no ACTION");
        }
        Action.ACTION_TYPE type = Action.ACTION_TYPE.valueOf(action.trim().toUpperCase(Locale.ROOT));
        this.actions = Collections.singletonList(type == Action.ACTION_TYPE.BLOCK ? new BlockAction() : new Action(type));
    }

    public String getName() {
        return name;
    }

    public long getRuleAutoId() {
        return ruleAutoId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpired() {
        return expiryTime > 0 && System.currentTimeMillis() > expiryTime;
    }

    public List<Action> getActions() {
        return actions;
    }

    @Override
    public String toString() {
        return name + " (" + ruleAutoId + ")";
    }
}
