/*
 * Defines the four MCP directives on one shared ConfigSchema: two string attributes with no
 * default and a non-null constraint, and two booleans that default to false.
 * HttpAPIMcpTool.Builder.mcpDirectives reads all four from a tool's ConfigData section.
 */
package com.zoho.security.apisecurity.mcp.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

/**
 * MCP-specific configuration directives an operation section may carry.
 */
public final class HttpAPIMcpToolConfigSchema {

    /** The shared schema every MCP configuration section is validated against. */
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

    /** Comma-separated parameter names hidden from the agent. */
    public static final ConfigAttributeSchema<String> MCP_HIDDEN_PARAMS = CONFIG_SCHEMA.defineString(
            "MCP_HIDDEN_PARAMS", null,
            ConfigAttributeConstraint.nonNull());

    /**
     * Optional override for the advertised MCP tool description. When absent, the tool uses the
     * contract description and falls back to the tool title.
     */
    public static final ConfigAttributeSchema<String> MCP_DESCRIPTION = CONFIG_SCHEMA.defineString(
            "MCP_DESCRIPTION", null,
            ConfigAttributeConstraint.nonNull());

    /**
     * Whether an MCP client should ask the user before invoking the tool. Defaults to
     * {@code false}.
     */
    public static final ConfigAttributeSchema<Boolean> MCP_CONFIRMATION_REQUIRED = CONFIG_SCHEMA.defineBoolean(
            "MCP_CONFIRMATION_REQUIRED",
            false);

    /**
     * Whether an MCP client should load the tool schema lazily. Defaults to {@code false}.
     */
    public static final ConfigAttributeSchema<Boolean> MCP_DEFER_LOADING = CONFIG_SCHEMA.defineBoolean(
            "MCP_DEFER_LOADING",
            false);

    /**
     * Private and never called here, so the class serves only as a holder for its static schema
     * constants.
     */
    private HttpAPIMcpToolConfigSchema() { }
}
