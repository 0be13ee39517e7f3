/*
 * Supplies the default catalog version and title, and the property keys that switch the API
 * security features on or off and tune them.
 */
package com.zoho.security.apisecurity.constant;

/**
 * Stores the config constants of the API Catalog module
 */

public class ConfigPropertyConstant {

	/**
	 * The version used when no catalog version is supplied.
	 */
	public static final String DEFAULT_VERSION = "1.0.0";

	public static final String DEFAULT_TITLE = "API Security Catalog";

	/**
	 * All the keys below share the apisecurity. prefix. The converter mode key is the kind of
	 * value APISecurityConversionMode.fromString reads.
	 */
	public static final String APISECURITY_ENABLE = "apisecurity.enable";
	public static final String APISECURITY_CONVERTER_MODE = "apisecurity.securityxml.converter.mode";

	public static final String OAS_GENERATOR_ENABLE = "apisecurity.oas.generator.enable";

	public static final String MCP_ENABLE = "apisecurity.mcp.enable";

	public static final String WELL_KNOWN_CATALOG_ENABLE = "apisecurity.wellknown.catalog.enable";

	public static final String MCP_OUTPUT_SCHEMA_ENABLE = "apisecurity.mcp.output.schema.enable";
	public static final String MCP_TOOLS_PAGE_SIZE = "apisecurity.mcp.tools.page.size";
	public static final String OAS_REFERENCE_VALIDATION_ENABLE = "apisecurity.oas.reference.validation.enable";
	public static final String OAS_EXTERNAL_EXPOSE = "apisecurity.oas.external.expose";

	public static final String MCP_PROVIDER = "apisecurity.mcp.provider.class";
}
