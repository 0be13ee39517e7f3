/*
 * Names the configuration types reported by the API security conversion, for example as the
 * configType of a diagnostic. Every value is a lowercase word or a set of words joined by hyphens,
 * and the values are compared as plain strings.
 */
package com.zoho.security.apisecurity.constant;

/**
 * Configuration type names used by the API security conversion.
 */
public final class APISecurityConversionConstant {

	/**
	 * The private constructor keeps the class from being instantiated. The values are public
	 * static final String literals, so they are compile-time constants and are inlined at each use
	 * site.
	 */
	private APISecurityConversionConstant() {
	}

	/** Configuration type for an API. */
	public static final String CONFIG_TYPE_API = "api";

	/** Configuration type for an API name. */
	public static final String CONFIG_TYPE_API_NAME = "api-name";

	/** Configuration type for a path parameter. */
	public static final String CONFIG_TYPE_PATH_PARAM = "path-param";

	/** Configuration type for a query parameter. */
	public static final String CONFIG_TYPE_QUERY_PARAM = "query-param";

	/** Configuration type for a body parameter. */
	public static final String CONFIG_TYPE_BODY_PARAM = "body-param";

	/** Configuration type for a request header. */
	public static final String CONFIG_TYPE_REQUEST_HEADER = "request-header";

	/** Configuration type for a cookie. */
	public static final String CONFIG_TYPE_COOKIE = "cookie";

	/** Configuration type for a response header. */
	public static final String CONFIG_TYPE_RESPONSE_HEADER = "response-header";

	/** Configuration type for a content type. */
	public static final String CONFIG_TYPE_CONTENT_TYPE = "content-type";

	/** Configuration type for a response status code. */
	public static final String CONFIG_TYPE_STATUS_CODE = "status-code";

	/** Configuration type for a property. */
	public static final String CONFIG_TYPE_PROPERTY = "property";

	/** Configuration type for a type. */
	public static final String CONFIG_TYPE_TYPE = "type";

	/** Configuration type for a reference. */
	public static final String CONFIG_TYPE_REF = "ref";

	/** Configuration type for a pattern reference. */
	public static final String CONFIG_TYPE_PATTERN_REF = "pattern-ref";

	/** Configuration type for a description reference. */
	public static final String CONFIG_TYPE_DESCRIPTION_REF = "description-ref";

	/** Configuration type for an authentication rule. */
	public static final String CONFIG_TYPE_AUTHENTICATION_RULE = "authentication-rule";

	/** Configuration type for an authorization rule. */
	public static final String CONFIG_TYPE_AUTHORIZATION_RULE = "authorization-rule";

	/** Configuration type for a schema discriminator. */
	public static final String CONFIG_TYPE_DISCRIMINATOR = "discriminator";
}
