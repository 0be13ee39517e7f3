/*
 * The application protection rules of an app (APP_PROTECTION of its API firewall configuration):
 * HSTS_PROTECTION_RULE, MATRIX_PARAM_PROTECTION_RULE, METHOD_PROTECTION_RULE,
 * REMOTE_IP_PROTECTION_RULE and GEO_FENCE_PROTECTION_RULE, each an optional block. A rule whose block
 * is absent is null, and AppProtectionValidator skips it. Example:
 * {"METHOD_PROTECTION_RULE": {"ALLOWED_METHODS": ["GET"]}, "HSTS_PROTECTION_RULE": {"ENABLED": false}}
 */
package com.zoho.security.agent;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.api.protection.GeoFenceProtectionRule;
import com.zoho.security.api.protection.HSTSAPIProtectionRule;
import com.zoho.security.api.protection.HttpMethodProtectionRule;
import com.zoho.security.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.security.api.protection.RemoteIPProtectionRule;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.util.format.DataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppProtection {

	private static final Logger LOGGER = Logger.getLogger(AppProtection.class.getName());

	/**
	 * Static fields initialise in textual order, so this schema must stay above the five
	 * defineConfig calls below; moved beneath them, it would still be null when they run, and
	 * class initialisation would fail.
	 */
	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

	/**
	 * Each attribute pairs a block key with the schema of the rule class that will be built from
	 * it, so a rule's nested block is read against that rule's own schema.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> HSTS_PROTECTION_RULE = CONFIG_SCHEMA.defineConfig("HSTS_PROTECTION_RULE", HSTSAPIProtectionRule.CONFIG_SCHEMA);
	public static final ConfigAttributeSchema<DataFormat<?>> MATRIX_PARAM_PROTECTION_RULE = CONFIG_SCHEMA.defineConfig("MATRIX_PARAM_PROTECTION_RULE", MatrixParamAPIProtectionRule.CONFIG_SCHEMA);
	public static final ConfigAttributeSchema<DataFormat<?>> METHOD_PROTECTION_RULE = CONFIG_SCHEMA.defineConfig("METHOD_PROTECTION_RULE", HttpMethodProtectionRule.CONFIG_SCHEMA);
	public static final ConfigAttributeSchema<DataFormat<?>> REMOTE_IP_PROTECTION_RULE = CONFIG_SCHEMA.defineConfig("REMOTE_IP_PROTECTION_RULE", RemoteIPProtectionRule.CONFIG_SCHEMA);
	public static final ConfigAttributeSchema<DataFormat<?>> GEO_FENCE_PROTECTION_RULE = CONFIG_SCHEMA.defineConfig("GEO_FENCE_PROTECTION_RULE", GeoFenceProtectionRule.CONFIG_SCHEMA);

	/**
	 * All five fields are final and assigned once in the constructor, so each getter returns the
	 * same rule object for the life of this instance.
	 */
	private final HSTSAPIProtectionRule hstsProtectionRule;
	private final MatrixParamAPIProtectionRule matrixParamProtectionRule;
	private final HttpMethodProtectionRule methodProtectionRule;
	private final RemoteIPProtectionRule remoteIPProtectionRule;
	private final GeoFenceProtectionRule geoFenceProtectionRule;

	/**
	 * @throws WAFConfigurationException APP_PROTECTION_INITIALIZATION_FAILED when a rule block is
	 *         invalid, e.g. ENABLED is not a boolean or ACTION is neither ALLOW nor BLOCK
	 */
	public AppProtection(DataFormat<?> data) throws WAFConfigurationException {
		// Any exception, including a runtime one thrown by a rule constructor, is caught and
		// rethrown as the one checked type, with the original as its cause. Because the catch
		// always throws, the final fields need no assignment on that path.
		try {
			// The input is read against the full schema before any rule object is built, so a
			// malformed top-level block fails here.
			ConfigData configData = ConfigData.from(data, CONFIG_SCHEMA);
			// The constructor reference builds the rule from its block. If a later rule fails, the
			// constructor throws and no partly built AppProtection reaches the caller.
			this.hstsProtectionRule = configData.get(HSTS_PROTECTION_RULE, HSTSAPIProtectionRule::new);
			this.matrixParamProtectionRule = configData.get(MATRIX_PARAM_PROTECTION_RULE, MatrixParamAPIProtectionRule::new);
			this.methodProtectionRule = configData.get(METHOD_PROTECTION_RULE, HttpMethodProtectionRule::new);
			this.remoteIPProtectionRule = configData.get(REMOTE_IP_PROTECTION_RULE, RemoteIPProtectionRule::new);
			this.geoFenceProtectionRule = configData.get(GEO_FENCE_PROTECTION_RULE, GeoFenceProtectionRule::new);
		} catch (Exception e) {
			// The cause's message is logged here, before wrapping, so the log shows which block
			// was rejected even if the caller drops the exception.
			LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Invalid app protection: " + e.getMessage()));
			throw new WAFConfigurationException(WAFConfigurationErrorCode.APP_PROTECTION_INITIALIZATION_FAILED, e);
		}
	}

	/**
	 * This and the other getters do no work of their own; callers null-check the result for a
	 * block that was absent.
	 */
	public HSTSAPIProtectionRule getHstsProtectionRule() {
		return hstsProtectionRule;
	}

	public MatrixParamAPIProtectionRule getMatrixParamProtectionRule() {
		return matrixParamProtectionRule;
	}

	public HttpMethodProtectionRule getMethodProtectionRule() {
		return methodProtectionRule;
	}

	public RemoteIPProtectionRule getRemoteIPProtectionRule() {
		return remoteIPProtectionRule;
	}

	public GeoFenceProtectionRule getGeoFenceProtectionRule() {
		return geoFenceProtectionRule;
	}
}
