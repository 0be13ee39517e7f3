/*
 * Enforces the protection policies of the API firewall configuration (the portal's and the app's)
 * on one HTTP API request, type by type in the order the policies were added. The first policy
 * that blocks the request ends the check: the block is recorded on the tracker and its
 * ProtectionPolicyException goes to the caller. Definitions that are not HTTP API requests, and
 * configurations without policies, pass.
 */
package com.zoho.security.agent.protection.policy;

import com.zoho.security.agent.config.HttpAPIFirewallConfiguration;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.error.ProtectionPolicyException;
import com.zoho.security.agent.http.HttpAccessTracker;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.type.def.TypeDefinition;

import java.util.List;

public class WAFPortalAppProtectionPolicyValidator {

	private final SystemFirewallConfiguration systemFirewallConfig;

	private final HttpAccessTracker tracker;

	public WAFPortalAppProtectionPolicyValidator(SystemFirewallConfiguration systemFirewallConfig, HttpAccessTracker tracker) {
		this.systemFirewallConfig = systemFirewallConfig;
		this.tracker = tracker;
	}

	public void validate(TypeDefinition definition) throws ProtectionPolicyException {
		if (!(definition instanceof HttpAPIDefinition)) {
			return;
		}
		HttpAPIFirewallConfiguration apiFirewallConfig = systemFirewallConfig.getAPIFirewallConfig();
		WAFProtectionPolicyStore store = apiFirewallConfig == null ? null : apiFirewallConfig.getHttpProtectionPolicies();
		if (store == null) {
			return;
		}
		HttpAPIDefinition apiRequest = (HttpAPIDefinition) definition;
		for (List<WAFProtectionPolicy> policies : store.getprotectionPolicyMap().values()) {
			for (WAFProtectionPolicy policy : policies) {
				WAFProtectionPolicyValidator validator = newValidator(policy, apiRequest);
				if (validator == null) {
					continue;
				}
				try {
					validator.validate();
				} catch (ProtectionPolicyException e) {
					tracker.blocked();
					throw e;
				}
			}
		}
	}

	/**
	 * @return the validator of the policy's type, or null for a type this agent cannot enforce
	 */
	private WAFProtectionPolicyValidator newValidator(WAFProtectionPolicy policy, HttpAPIDefinition apiRequest) {
		if (policy instanceof WAFRemoteIPProtectionPolicy) {
			return new WAFRemoteIPProtectionPolicyValidator((WAFRemoteIPProtectionPolicy) policy, tracker, apiRequest, systemFirewallConfig);
		}
		return null;
	}
}
