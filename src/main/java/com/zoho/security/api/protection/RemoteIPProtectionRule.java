/*
 * Screens the client address against threat intelligence (REMOTE_IP_PROTECTION_RULE of the app
 * protection): malicious addresses are blocked and grey-listed ones are reported.
 */
package com.zoho.security.api.protection;

import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;

public class RemoteIPProtectionRule extends APIProtectionRule {

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema(APIProtectionRule.CONFIG_SCHEMA);

	public RemoteIPProtectionRule(ConfigData configData) {
		super(configData);
	}
}
