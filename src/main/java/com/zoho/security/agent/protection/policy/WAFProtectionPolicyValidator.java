/*
 * Base of the validators that enforce one protection policy on one HTTP API request: validate
 * returns when the request may go on and throws ProtectionPolicyException to block it.
 */
package com.zoho.security.agent.protection.policy;

import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.error.ProtectionPolicyException;
import com.zoho.security.agent.http.HttpAccessTracker;
import com.zoho.security.api.type.HttpAPIDefinition;

public abstract class WAFProtectionPolicyValidator {

	protected final HttpAccessTracker tracker;

	protected final HttpAPIDefinition apiRequest;

	protected final SystemFirewallConfiguration systemFirewallConfig;

	protected WAFProtectionPolicyValidator(HttpAccessTracker tracker, HttpAPIDefinition apiRequest, SystemFirewallConfiguration systemFirewallConfig) {
		this.tracker = tracker;
		this.apiRequest = apiRequest;
		this.systemFirewallConfig = systemFirewallConfig;
	}

	public abstract void validate() throws ProtectionPolicyException;
}
