/*
 * Requires requests to arrive over HTTPS (HSTS_PROTECTION_RULE of the app protection).
 */
package com.zoho.security.api.protection;

import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;

public class HSTSAPIProtectionRule extends APIProtectionRule {

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema(APIProtectionRule.CONFIG_SCHEMA);

	public HSTSAPIProtectionRule(ConfigData configData) {
		super(configData);
	}
}
