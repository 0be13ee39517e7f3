/*
 * Declares the structural validators applied to host-declared tool names, prompt names and
 * resource URIs. Each validator combines constraints from the config DSL under one attribute name.
 * RESOURCE_URI adds a custom check that parses the value as a URI. Tool and prompt names share
 * identical rules.
 */
package com.zoho.security.mcp.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeValidator;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Structural-constraint schema for host-supplied MCP tool, prompt and resource declarations,
 * built from the framework&#39;s own config schema DSL.
 *
 * <p>The constraints here are purely structural: only names and URIs that break the
 * pattern, the length limit or URI syntax are rejected.
 *
 */
public final class McpToolConfigSchema {

	/**
	 * A syntactically valid tool name: 1 &ndash; 128 characters of {@code [A-Za-z0-9_.-]}.
	 */
	public static final ConfigAttributeValidator<String> TOOL_NAME =
			ConfigAttributeValidator.of("name", ConfigAttributeConstraint.CompositeConstraint.of(
					ConfigAttributeConstraint.StringPattern.matching("[A-Za-z0-9_.-]+"),
					ConfigAttributeConstraint.StringLength.atMostOfSize(128)));

	/**
	 * A syntactically valid prompt name: 1 &ndash; 128 characters of {@code [A-Za-z0-9_.-]}.
	 */
	public static final ConfigAttributeValidator<String> PROMPT_NAME =
			ConfigAttributeValidator.of("name", ConfigAttributeConstraint.CompositeConstraint.of(
					ConfigAttributeConstraint.StringPattern.matching("[A-Za-z0-9_.-]+"),
					ConfigAttributeConstraint.StringLength.atMostOfSize(128)));

	/**
	 * A syntactically valid resource URI: non-null, at most 512 characters, and an absolute
	 * URI with a scheme.
	 */
	public static final ConfigAttributeValidator<String> RESOURCE_URI =
			ConfigAttributeValidator.of("uri", ConfigAttributeConstraint.CompositeConstraint.of(
					ConfigAttributeConstraint.nonNull(),
					ConfigAttributeConstraint.StringLength.atMostOfSize(512),
					ConfigAttributeConstraint.CustomConstraint.with(McpToolConfigSchema::requireAbsoluteUri,
							() -> "an absolute URI")));

	/**
	 * The class only holds constants, so it cannot be instantiated.
	 */
	private McpToolConfigSchema() {}

	/**
	 * Validates that the given {@link String} value is an absolute URI.
	 *
	 * @param attributeName name of the value being validated.
	 * @param value the {@link String} to be validated.
	 * @throws ConfigValidationException if the value is not an absolute URI.
	 */
	private static void requireAbsoluteUri(String attributeName, String value)
			throws ConfigValidationException {

		URI parsedUri;
		try {
			// The value is parsed with java.net.URI. A value such as "a b" fails here because the
			// space is an illegal character.
			parsedUri = new URI(value);
		} catch (URISyntaxException cause) {
			throw new ConfigValidationException(
					ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE,
					attributeName,
					value,
					"String must be a URI: " + cause.getMessage(),
					cause);
		}
		if (!parsedUri.isAbsolute()) {
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE,
					attributeName, value, "URI must be absolute, with a scheme");
		}
	}
}
