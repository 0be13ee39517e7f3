/*
 * An HTTP-firewall policy from the POLICY list of the HTTP firewall configuration (portal policies
 * first, then app policies): its id (POLICY_AUTO_ID, -1 when absent), NAME, whether it is ENABLED
 * (true when absent) and its data, from which the firewall configuration compiles the policy's
 * rules into the HTTP request rules.
 */
package com.zoho.security.core.rule;

import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

public class WAFProtectionPolicy {

    public static final String POLICY_AUTO_ID = "POLICY_AUTO_ID";
    public static final String NAME = "NAME";
    public static final String ENABLED = "ENABLED";

    private final long policyAutoId;

    private final String name;

    private final boolean enabled;

    private final DataFormat<?> data;

    /**
     * @throws IllegalArgumentException without a NAME, or with an id that is not a whole number
     */
    public WAFProtectionPolicy(DataFormat<?> data) {
        this.name = data.getString(NAME);
        if (!WAFCommonUtil.isValid(name)) {
            throw new IllegalArgumentException("HTTP firewall policy without a NAME: " + data);
        }
        this.policyAutoId = data.get(POLICY_AUTO_ID) == null ? -1 : WAFCommonUtil.toLong(data.get(POLICY_AUTO_ID));
        this.enabled = data.get(ENABLED) == null || WAFCommonUtil.toBoolean(data.get(ENABLED));
        this.data = data;
    }

    public long getPolicyAutoId() {
        return policyAutoId;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public DataFormat<?> getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + " (" + policyAutoId + ")";
    }
}
