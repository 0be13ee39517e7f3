/*
 * Holds one selection of a configuration's HTTP APIs for mapping into an OpenAPI document. The
 * static factories build it in four ways: every exported operation, exported external operations,
 * a module's exported operations, or the configuration's MCP tools. Each factory copies the
 * configuration's iteration order into a LinkedHashMap. isExported holds the shared rule for the
 * optional per-operation export flag under selective and non-selective modes. Only the module
 * factory sets a title override, which is the module id itself.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIKey;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingErrorCode;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A selection of a configuration's HTTP APIs to be mapped into an OpenAPI document.
 */
final class APISecurityConfigurationSelection {

	private final APISecurityConfiguration configuration;
	private final Map<HttpAPIKey, HttpAPI> operations;
	/**
	 * Only all() can set this to true, and only when the configuration is not selective.
	 */
	private final boolean isSelectAll;
	private final String titleOverride;

	private APISecurityConfigurationSelection(APISecurityConfiguration configuration, Map<HttpAPIKey, HttpAPI> operations, boolean isSelectAll, String titleOverride) {
		this.configuration = configuration;
		this.operations = operations;
		this.isSelectAll = isSelectAll;
		this.titleOverride = titleOverride;
	}

	static APISecurityConfigurationSelection all(APISecurityConfiguration configuration) {
		return new APISecurityConfigurationSelection(configuration,
				exported(configuration),
				!configuration.isOASSelective(), null);
	}
	
	/** Returns the configuration operations eligible for OpenAPI export before external-only filtering. */
	private static Map<HttpAPIKey, HttpAPI> exported(APISecurityConfiguration configuration) {
		Map<HttpAPIKey, HttpAPI> retval = new LinkedHashMap<HttpAPIKey, HttpAPI>();
		for (Map.Entry<HttpAPIKey, HttpAPI> e : configuration.getApis().entrySet()) {
			if (isExported(configuration, e.getValue())) {
				retval.put(e.getKey(), e.getValue());
			}
		}
		return retval;
	}

	/**
	 * Whether an operation is exported to OpenAPI. In {@link APISecurityConfiguration#isOASSelective()
	 * selective} mode only operations whose export flag is {@code true} are included; otherwise every
	 * operation is included unless its export flag is {@code false}.
	 */
	private static boolean isExported(APISecurityConfiguration configuration, HttpAPI operation) {
		// The flag is tri-state: an unset flag is excluded in selective mode and included
		// otherwise, while an explicit true or false decides in both modes.
		Boolean flag = operation.isOASExport();
		return configuration.isOASSelective()
				? Boolean.TRUE.equals(flag)
				: !Boolean.FALSE.equals(flag);
	}

	static APISecurityConfigurationSelection external(APISecurityConfiguration configuration) {
		Map<HttpAPIKey, HttpAPI> externalOnly = new LinkedHashMap<HttpAPIKey, HttpAPI>();
		// The external test runs on the already exported map, so an operation must pass both
		// filters.
		for (Map.Entry<HttpAPIKey, HttpAPI> e : exported(configuration).entrySet()) {
			if (e.getValue().isExternal()) {
				externalOnly.put(e.getKey(), e.getValue());
			}
		}
		return new APISecurityConfigurationSelection(configuration, externalOnly, false, null);
	}

	static APISecurityConfigurationSelection mcpTools(APISecurityConfiguration configuration) {
		Map<HttpAPIKey, HttpAPI> toolOperations = new LinkedHashMap<HttpAPIKey, HttpAPI>();
		// MCP tools are added without the export or external filters; a later tool with the same
		// key replaces the earlier entry.
		for (HttpAPIMcpTool tool : configuration.getMcpTools().values()) {
			toolOperations.put(tool.getKey(), tool);
		}
		return new APISecurityConfigurationSelection(configuration, toolOperations, false, null);
	}

	static APISecurityConfigurationSelection module(APISecurityConfiguration configuration, String moduleId) throws OpenAPIMappingException {
		// An empty module id is rejected up front, since it would otherwise match only operations
		// whose module equals the empty string.
		if (moduleId == null || moduleId.isEmpty()) {
			throw new OpenAPIMappingException(OpenAPIMappingErrorCode.INVALID_MODULE_ID,
					"moduleId must not be null or empty", null, "module");
		}
		Map<HttpAPIKey, HttpAPI> moduleOperations = new LinkedHashMap<HttpAPIKey, HttpAPI>();
		for (Map.Entry<HttpAPIKey, HttpAPI> e : configuration.getApis().entrySet()) {
			// an operation of this module that is exported, and external unless the configuration
			// exposes all operations
			if (moduleId.equals(e.getValue().getModule()) && isExported(configuration, e.getValue())
					&& (configuration.getOASExternalExposure() == APISecurityConfiguration.OASExternalExposure.ALL
					|| e.getValue().isExternal())) {
				moduleOperations.put(e.getKey(), e.getValue());
			}
		}
		// The module id is passed as the title override, so a module document is titled after its
		// module.
		return new APISecurityConfigurationSelection(configuration, moduleOperations, false, moduleId);
	}

	APISecurityConfiguration getConfiguration() {
		return this.configuration;
	}

	Map<HttpAPIKey, HttpAPI> getAPIs() {
		// A null operation map reads as empty, so isEmpty and callers never need a null check.
		return this.operations == null ? Collections.<HttpAPIKey, HttpAPI>emptyMap() : this.operations;
	}

	boolean isSelectAll() {
		return this.isSelectAll;
	}

	boolean isEmpty() {
		return getAPIs().isEmpty();
	}
	String getTitleOverride() {
		return this.titleOverride;
	}

}
