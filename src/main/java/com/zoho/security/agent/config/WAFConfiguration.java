/*
 * One configuration of the running agent: the merged system firewall configuration. The
 * configuration manager builds a new instance for every load and swaps it in whole, and each
 * request's transaction keeps the instance current when the request started, so a request never
 * sees half of an update. loadConfiguration prepares a first configuration; reloadConfiguration
 * prepares a replacement and rebuilds the broker parts that depend on it (captcha manager, API
 * security handler).
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;

public class WAFConfiguration {

	private final SystemFirewallConfiguration systemFWConfig;

	public WAFConfiguration(SystemFirewallConfiguration systemFWConfig) {
		this.systemFWConfig = systemFWConfig;
	}

	public SystemFirewallConfiguration getSystemFWConfig() {
		return systemFWConfig;
	}

	public void loadConfiguration() throws WAFConfigurationException {
		systemFWConfig.loadConfiguration();
	}

	public void reloadConfiguration() throws WAFConfigurationException {
		systemFWConfig.reloadConfiguration();
	}
}
