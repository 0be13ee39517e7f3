/*
 * The HTTP firewall part of the system firewall configuration: its CONFIGURATION properties and
 * its POLICY list of HTTP-firewall policies (portal policies first, then app policies, once the
 * DAO has joined them). A section is {CONFIGURATION: [...], POLICY: [...]}; a missing section gives
 * an empty configuration. Under safeInit an invalid policy is logged and skipped, otherwise it
 * fails the construction. getHttpRequestRules gives the rules the policies compile into; no rule
 * kind is defined for policy data yet, so it is null and the firewall checks no HTTP rules.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.http.HttpRequestRules;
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
			this.policies = readPolicies(data.getAllChildAsFormat(POLICY), safeInit);
		}
	}

	public HttpFirewallConfiguration(Map<String, WAFConfigProperty> configProperty, Collection<WAFProtectionPolicy> policies) {
		this.configProperty = configProperty;
		this.policies = policies;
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
	}

	/**
	 * @return the HTTP rules of the policies, or null when there are none
	 */
	public HttpRequestRules getHttpRequestRules() {
		return httpRequestRules;
	}
}
