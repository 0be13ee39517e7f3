/*
 * An SSRF policy: URL rules that match outgoing request URLs, whether the built-in detections
 * (internal host named by the request, malicious domain, redirect to an internal host, unknown
 * host) run, whether credential tokens sent to external hosts are detected, and per token type
 * the domains a token may be sent to.
 */
package com.zoho.security.rasp.ssrf;

import com.zoho.security.config.ConfigData;
import com.zoho.security.rasp.RASPConfigurationSchema;
import com.zoho.security.rasp.RASPPolicy;
import com.zoho.security.rasp.RASPRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SSRFPolicy extends RASPPolicy {

    private final List<RASPRule> urlRules;
    private final boolean useBuiltInDetections;
    private final boolean tokenExposureProtection;
    private final Map<String, List<String>> excludeDomainsByTokenType;

    public SSRFPolicy(ConfigData policyData) throws Exception {
        super(policyData);
        this.urlRules = new ArrayList<>(policyData.get(RASPConfigurationSchema.URL_RULES, (String name, ConfigData rule) -> new RASPRule(rule)).values());
        this.useBuiltInDetections = policyData.get(RASPConfigurationSchema.USE_BUILT_IN_DETECTIONS);
        this.tokenExposureProtection = policyData.get(RASPConfigurationSchema.TOKEN_EXPOSURE_PROTECTION);
        this.excludeDomainsByTokenType = policyData.get(RASPConfigurationSchema.TOKEN_EXCLUDE_DOMAINS,
                (String type, ConfigData exclude) -> {
                    Collection<String> domains = exclude.get(RASPConfigurationSchema.EXCLUDE_DOMAINS);
                    return domains != null ? List.copyOf(domains) : Collections.<String>emptyList();
                });
    }

    public List<RASPRule> getUrlRules() {
        return urlRules;
    }

    public boolean isUseBuiltInDetectionsEnabled() {
        return useBuiltInDetections;
    }

    public boolean isTokenExposureProtectionEnabled() {
        return tokenExposureProtection;
    }

    /**
     * @return the domains (host suffixes) the token type may be sent to; null when none is listed
     */
    public List<String> getExcludeDomainsForTokenType(String tokenType) {
        return excludeDomainsByTokenType.get(tokenType);
    }
}
