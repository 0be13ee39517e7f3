/*
 * What every RASP policy has: a name, unique among the policies of its kind, and the action to
 * take when its check finds an attack (BLOCK refuses the call, EVENT records the attack and lets
 * the call go on, ALLOW ignores it). Read from a policy entry of the RASP configuration.
 */
package com.zoho.security.rasp;

import com.zoho.security.config.ConfigData;
import com.zoho.security.core.rule.action.Action;

public abstract class RASPPolicy {

    private final String name;
    private final Action action;

    protected RASPPolicy(ConfigData policyData) {
        this.name = policyData.get(RASPConfigurationSchema.POLICY_NAME);
        this.action = new Action(policyData.get(RASPConfigurationSchema.POLICY_ACTION));
    }

    public String getName() {
        return name;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + action + "]";
    }
}
