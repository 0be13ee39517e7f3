/*
 * Forbids path (matrix) parameters, the ";name=value" parts of a request URI
 * (MATRIX_PARAM_PROTECTION_RULE of the app protection).
 */
package com.zoho.security.api.protection;

import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;

public class MatrixParamAPIProtectionRule extends APIProtectionRule {

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema(APIProtectionRule.CONFIG_SCHEMA);

	public MatrixParamAPIProtectionRule(ConfigData configData) {
		super(configData);
	}
}
