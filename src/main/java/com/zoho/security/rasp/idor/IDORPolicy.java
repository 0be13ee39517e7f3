/*
 * An insecure direct object reference policy for data spaces: a data space that the current
 * request names directly (its identifier is a request value) is an attack, unless it is one of
 * ALLOWED_DATASPACES (shared data spaces any user may name).
 */
package com.zoho.security.rasp.idor;

import com.zoho.security.config.ConfigData;
import com.zoho.security.rasp.RASPConfigurationSchema;
import com.zoho.security.rasp.RASPPolicy;

import java.util.Collection;
import java.util.Set;

public class IDORPolicy extends RASPPolicy {

    private final Set<String> allowedDataSpaces;

    public IDORPolicy(ConfigData policyData) {
        super(policyData);
        Collection<String> dataSpaces = policyData.get(RASPConfigurationSchema.ALLOWED_DATASPACES);
        this.allowedDataSpaces = dataSpaces != null ? Set.copyOf(dataSpaces) : Set.of();
    }

    public boolean isAllowedDataSpace(String dataSpace) {
        return allowedDataSpaces.contains(dataSpace);
    }
}
