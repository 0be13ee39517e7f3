/*
 * The HTTP firewall part of the system firewall configuration: its CONFIGURATION properties and
 * its POLICY list of HTTP-firewall policies (portal policies first, then app policies, once the
 * DAO has joined them). A section is {CONFIGURATION: [...], POLICY: [...]}; a missing section gives
 * an empty configuration. Under safeInit an invalid policy is logged and skipped, otherwise it
 * fails the construction. The RULE entries of the enabled policies compile into the HTTP request
 * rules (see HttpRequestComponentRule), split by the phase they are checked at; a rule that does
 * not compile is logged and skipped. Without any rule getHttpRequestRules is null and the firewall
 * checks no HTTP rules.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.http.HttpRequestComponentRule;
import com.zoho.security.agent.http.HttpRequestRules;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.rule.Rule;
import com.zoho.security.core.rule.WAFProtectionPolicy;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpFirewallConfiguration {

	private static final Logger LOGGER = Logger.getLogger(HttpFirewallConfiguration.class.getName());

	public static final String CONFIG_PROPERTY = "CONFIGURATION";
	public static final String POLICY = "POLICY";
	public static final String RULE = "RULE";

	private Map<String, WAFConfigProperty> configProperty;
	private Collection<WAFProtectionPolicy> policies;
	private HttpRequestRules httpRequestRules;

	public HttpFirewallConfiguration() {
	}

	public HttpFirewallConfiguration(DataFormat data, boolean safeInit) throws WAFConfigurationException {
		this(null, data, safeInit);
	}

	/**
	 * @param portalConfig the portal's configuration; the DAO joins portal and app sections, so only
	 *                     this section is read here
	 */
	public HttpFirewallConfiguration(HttpFirewallConfiguration portalConfig, DataFormat data, boolean safeInit) throws WAFConfigurationException {
		if (data != null) {
			this.configProperty = WAFConfigUtil.loadConfigProperty(data.getAllChildAsFormat(CONFIG_PROPERTY), safeInit);
			setPolicies(readPolicies(data.getAllChildAsFormat(POLICY), safeInit));
		}
	}

	public HttpFirewallConfiguration(Map<String, WAFConfigProperty> configProperty, Collection<WAFProtectionPolicy> policies) {
		this.configProperty = configProperty;
		setPolicies(policies);
	}

	@SuppressWarnings("rawtypes")
	private static List<WAFProtectionPolicy> readPolicies(Collection<DataFormat> policyData, boolean safeInit) throws WAFConfigurationException {
		if (policyData == null) {
			return null;
		}
		List<WAFProtectionPolicy> read = new ArrayList<>();
		for (DataFormat data : policyData) {
			try {
				read.add(new WAFProtectionPolicy(data));
			} catch (RuntimeException e) {
				if (!safeInit) {
					throw new WAFConfigurationException(WAFConfigurationErrorCode.POLICY_INITIALIZATION_FAILED, e);
				}
				LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Invalid HTTP firewall policy skipped: " + data), e);
			}
		}
		return read;
	}

	public Map<String, WAFConfigProperty> getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(Map<String, WAFConfigProperty> configProperty) {
		this.configProperty = configProperty;
	}

	public Collection<WAFProtectionPolicy> getPolicies() {
		return policies;
	}

	public void setPolicies(Collection<WAFProtectionPolicy> policies) {
		this.policies = policies;
		this.httpRequestRules = compileRules(policies);
	}

	/**
	 * @return the rules of the enabled policies by phase, or null when there are none
	 */
	@SuppressWarnings("rawtypes")
	static HttpRequestRules compileRules(Collection<WAFProtectionPolicy> policies) {
		if (policies == null) {
			return null;
		}
		List<Rule<HttpRequestDefinition>> head = new ArrayList<>();
		List<Rule<HttpRequestDefinition>> body = new ArrayList<>();
		List<Rule<HttpRequestDefinition>> response = new ArrayList<>();
		for (WAFProtectionPolicy policy : policies) {
			Collection<DataFormat> rules = policy.isEnabled() ? policy.getData().getAllChildAsFormat(RULE) : null;
			if (rules == null) {
				continue;
			}
			for (DataFormat ruleData : rules) {
				try {
					HttpRequestComponentRule rule = HttpRequestComponentRule.from(ruleData, policy.getPolicyAutoId());
					if (rule.isEnabled()) {
						(rule.getPhase() == HttpRequestComponentRule.PHASE.REQUEST_HEAD ? head
								: rule.getPhase() == HttpRequestComponentRule.PHASE.REQUEST_BODY ? body : response).add(rule);
					}
				} catch (ConfigValidationException | RuntimeException e) {
					LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Invalid HTTP firewall rule of policy " + policy + " skipped: " + ruleData), e);
				}
			}
		}
		if (head.isEmpty() && body.isEmpty() && response.isEmpty()) {
			return null;
		}
		LOGGER.log(Level.INFO, "HTTP firewall rules: {0} request head, {1} request body, {2} response", new Object[] { head.size(), body.size(), response.size() });
		return new HttpRequestRules(head, body, response);
	}

	/**
	 * @return the HTTP rules of the policies, or null when there are none
	 */
	public HttpRequestRules getHttpRequestRules() {
		return httpRequestRules;
	}
}
