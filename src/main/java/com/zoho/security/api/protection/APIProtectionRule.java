/*
 * Base of the application protection rules held by AppProtection. Every rule is read from its own
 * block of the app protection configuration, validated against a schema built on CONFIG_SCHEMA, and
 * is on unless its ENABLED is false.
 */
package com.zoho.security.api.protection;

import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;

public abstract class APIProtectionRule {

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<Boolean> ENABLED = CONFIG_SCHEMA.defineBoolean("ENABLED", Boolean.TRUE);

	private final boolean enabled;

	protected APIProtectionRule(ConfigData configData) {
		this.enabled = configData.get(ENABLED);
	}

	public boolean isEnabled() {
		return enabled;
	}
}
