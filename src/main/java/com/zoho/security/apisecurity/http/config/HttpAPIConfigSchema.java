/*
 * Describes the configuration of one HTTP API: its path and method, descriptive and access-rule
 * fields, flags, and nested sections for path parameters, query parameters, request headers,
 * cookies, request body and responses. CONFIG_SCHEMA holds one container attribute per section.
 * Each container points at a sub-schema, and that sub-schema holds one collection attribute whose
 * elements are checked against an element schema. Reading parameters therefore takes two steps:
 * QUERY_PARAMS yields the container and QUERY_PARAM yields its entries. Initializing this class
 * also initializes HttpAPIPathParamSchema and HttpAPIResponseConfigSchema through the element
 * schemas referenced below.
 */
package com.zoho.security.apisecurity.http.config;

import com.zoho.security.apisecurity.constant.APIContractConstant;
import com.zoho.security.apisecurity.core.config.ExternalDocsConfigSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;
import java.util.Collections;

/**
 * <p> Config schema definitions for API. </p>
 **/
public final class HttpAPIConfigSchema {
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

    /**
     * The section sub-schemas are created before any attribute line. The container attributes pass
     * them in and the collection attributes further down are defined on them, so both need the
     * instances to be non-null when static initialization reaches them.
     */
    public static final ConfigSchema PATH_PARAMS_SCHEMA = new ConfigSchema();
    public static final ConfigSchema QUERY_PARAMS_SCHEMA = new ConfigSchema();
    public static final ConfigSchema REQUEST_HEADERS_SCHEMA = new ConfigSchema();
    public static final ConfigSchema COOKIES_SCHEMA = new ConfigSchema();
    public static final ConfigSchema RESPONSES_SCHEMA = new ConfigSchema();

    public static final ConfigAttributeSchema<String> PATH = CONFIG_SCHEMA.defineString("PATH");
    public static final ConfigAttributeSchema<String> METHOD = CONFIG_SCHEMA.defineString("METHOD");
    /**
     * Both action-param attributes have the same default string, so a config that sets neither
     * gets an identical name and value.
     */
    public static final ConfigAttributeSchema<String> ACTION_PARAM_NAME = CONFIG_SCHEMA.defineString("ACTION_PARAM_NAME", "__Z_WAF_ACTION_PARAM__");
    public static final ConfigAttributeSchema<String> ACTION_PARAM_VALUE = CONFIG_SCHEMA.defineString("ACTION_PARAM_VALUE", "__Z_WAF_ACTION_PARAM__");
    public static final ConfigAttributeSchema<String> API_NAME = CONFIG_SCHEMA.defineString("API_NAME", APIContractConstant.COMPONENT_NAME);
    public static final ConfigAttributeSchema<String> SUMMARY = CONFIG_SCHEMA.defineString("SUMMARY", null, ConfigAttributeConstraint.nonNull());
    public static final ConfigAttributeSchema<String> DESCRIPTION = CONFIG_SCHEMA.defineString("DESCRIPTION", null, ConfigAttributeConstraint.nonNull());
    public static final ConfigAttributeSchema<String> DESCRIPTION_REF = CONFIG_SCHEMA.defineString("DESCRIPTION_REF", null, APIContractConstant.COMPONENT_NAME);
    /**
     * TAGS defaults to an empty list, and the boolean flags around it default to false rather than
     * null.
     */
    public static final ConfigAttributeSchema<Collection<String>> TAGS = CONFIG_SCHEMA.defineStringCollection("TAGS", Collections.emptyList());
    public static final ConfigAttributeSchema<Boolean> DEPRECATED = CONFIG_SCHEMA.defineBoolean("DEPRECATED", false);
    public static final ConfigAttributeSchema<Boolean> PATH_PATTERN = CONFIG_SCHEMA.defineBoolean("PATH_PATTERN", false);
    public static final ConfigAttributeSchema<DataFormat<?>> EXTERNAL_DOCS = CONFIG_SCHEMA.defineConfig("EXTERNAL_DOCS", ExternalDocsConfigSchema.CONFIG_SCHEMA);
    public static final ConfigAttributeSchema<String> AUTHENTICATION_RULE = CONFIG_SCHEMA.defineString("AUTHENTICATION_RULE", null, APIContractConstant.COMPONENT_NAME);
    public static final ConfigAttributeSchema<String> AUTHORIZATION_RULE = CONFIG_SCHEMA.defineString("AUTHORIZATION_RULE", null, APIContractConstant.COMPONENT_NAME);
    public static final ConfigAttributeSchema<Boolean> MCP_TOOL = CONFIG_SCHEMA.defineBoolean("MCP_TOOL", false);
    /**
     * The cast to Boolean fixes which defineBoolean overload receives the null default. OAS
     * therefore starts unset rather than false, unlike the other flags.
     */
    public static final ConfigAttributeSchema<Boolean> OAS = CONFIG_SCHEMA.defineBoolean("OAS", (Boolean) null);
    public static final ConfigAttributeSchema<String> MODULE = CONFIG_SCHEMA.defineString("MODULE", null, ConfigAttributeConstraint.nonNull());
    public static final ConfigAttributeSchema<String> SUB_MODULE = CONFIG_SCHEMA.defineString("SUB_MODULE", null, ConfigAttributeConstraint.nonNull());
    public static final ConfigAttributeSchema<Boolean> INTERNAL = CONFIG_SCHEMA.defineBoolean("INTERNAL", false);

    /**
     * Each container defaults to a new empty map from FormatFactory.MAP. The map is created once,
     * when this field initializes, not once per API.
     */
    public static final ConfigAttributeSchema<DataFormat<?>> PATH_PARAMS = CONFIG_SCHEMA.defineConfig("PATH_PARAMS", PATH_PARAMS_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> QUERY_PARAMS = CONFIG_SCHEMA.defineConfig("QUERY_PARAMS", QUERY_PARAMS_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> REQUEST_HEADERS = CONFIG_SCHEMA.defineConfig("REQUEST_HEADERS", REQUEST_HEADERS_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> COOKIES = CONFIG_SCHEMA.defineConfig("COOKIES", COOKIES_SCHEMA, FormatFactory.MAP.newInstance());
    /**
     * REQUEST_BODY is a single nested schema with no default, unlike the map-backed sections
     * around it.
     */
    public static final ConfigAttributeSchema<DataFormat<?>> REQUEST_BODY = CONFIG_SCHEMA.defineConfig("REQUEST_BODY", SchemaConfigSchema.CONFIG_SCHEMA);
    public static final ConfigAttributeSchema<DataFormat<?>> RESPONSES = CONFIG_SCHEMA.defineConfig("RESPONSES", RESPONSES_SCHEMA, FormatFactory.MAP.newInstance());

    /**
     * Path params are checked against HttpAPIPathParamSchema.CONFIG_SCHEMA, which is the same
     * object as SchemaConfigSchema.CONFIG_SCHEMA. Reading that field initializes
     * HttpAPIPathParamSchema, which adds CATCH_ALL and MAX_SEGMENTS to the shared schema. That
     * schema is also used for query params, headers, cookies and the request body. The third
     * argument maps each element to its names through schemaName.
     */
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> PATH_PARAM = PATH_PARAMS_SCHEMA.defineConfigCollection("PATH_PARAM", HttpAPIPathParamSchema.CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> QUERY_PARAM = QUERY_PARAMS_SCHEMA.defineConfigCollection("QUERY_PARAM", SchemaConfigSchema.CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> REQUEST_HEADER = REQUEST_HEADERS_SCHEMA.defineConfigCollection("REQUEST_HEADER", SchemaConfigSchema.CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> COOKIE = COOKIES_SCHEMA.defineConfigCollection("COOKIE", SchemaConfigSchema.CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());
    /**
     * Responses are keyed by status code instead of schema name: statusCode turns each entry into
     * a one-element list, for example ["200"].
     */
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> RESPONSE = RESPONSES_SCHEMA.defineConfigCollection("RESPONSE", HttpAPIResponseConfigSchema.CONFIG_SCHEMA, HttpAPIResponseConfigSchema::statusCode, Collections.emptyList());

    private HttpAPIConfigSchema() {
        // no instance
    }
}
