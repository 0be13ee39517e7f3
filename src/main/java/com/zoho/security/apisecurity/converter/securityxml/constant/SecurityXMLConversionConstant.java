/*
 * Gathers constants shared by the SecurityXML conversion code: configuration type names, rule-name
 * prefixes, a set of regex metacharacters and two integer limits. Every field is static and final,
 * and the private constructor keeps the class from being instantiated. Every value except
 * IAM_PROVIDER_FQCN is a compile-time constant, so the compiler copies it into the classes that
 * use it.
 */
package com.zoho.security.apisecurity.converter.securityxml.constant;

import com.zoho.security.internal.auth.IAMAuthenticationProvider;

/**
 * Shared non-sensitive constants used by SecurityXML conversion classes.
 */
public final class SecurityXMLConversionConstant {

    /**
     * Private so the class only ever serves as a holder for static constants.
     */
    private SecurityXMLConversionConstant() {
    }

    /**
     * Taken from the class literal at class initialization, so it follows any rename or move of
     * IAMAuthenticationProvider and, not being a compile-time constant, is never inlined into
     * callers.
     */
    public static final String IAM_PROVIDER_FQCN = IAMAuthenticationProvider.class.getName();
    public static final String IAM_INTERNAL_SERVER_PROPERTY = "com.adventnet.iam.internal.server";
    public static final String IAM_OAUTH_TYPE = "oauth2";
    public static final String AUTH_MODE_RULE_PREFIX = "auth_mode_";
    public static final String OAUTH_SCOPE_RULE_PREFIX = "oauth_scope_";
    public static final String CONFIG_TYPE_SOURCE = "security-filter-properties";
    public static final String CONFIG_TYPE_SUB_MODULE = "zs-sub-module";
    public static final String CONFIG_TYPE_REQUEST_CONTENT_TYPE = "request-content-type";
    public static final String CONFIG_TYPE_PARAM_OR_STREAM = "paramorstream";
    public static final String CONFIG_TYPE_DATA_TYPE = "data-type";
    public static final String CONFIG_TYPE_RANGE = "range";
    public static final String CONFIG_TYPE_NAME_REGEX = "name-regex";
    public static final String CONFIG_TYPE_SPLIT = "split";
    /**
     * Characters that have special meaning in a Java regular expression; the trailing backslash is
     * written here as an escaped pair.
     */
    public static final String SPLIT_REGEX_SYMBOLS = ".^$|?*+()[]{}\\";
    public static final String DEFAULT_PARAM_SCHEMA_PREFIX = "default-param.";
    public static final String CONFIG_TYPE_DEFAULT_PARAM = "default-param";
    public static final String API_NAME_WITHOUT_PATHPARAM = "Without";
    public static final String CONFIG_TYPE_JSON_TEMPLATE = "jsontemplate";
    public static final String CONFIG_TYPE_DYNAMIC_JSON_TEMPLATE = "dynamic-json-template";
    public static final String TEMPLATE_PREFIX_SEPARATOR = ".";
    public static final String CONFIG_TYPE_REGEX = "regex";
    public static final String CONFIG_TYPE_DESCRIPTION = "description";
    public static final String CONFIG_TYPE_EXAMPLE = "example";
    public static final int MAX_PREFIX_ITEMS = 10;
    public static final int MAX_INDEX_RULE_RETRIES = 3;
    public static final String JSON_DATA_TYPE_PREFIX = "JSON";
}
