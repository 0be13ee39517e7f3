/*
 * Limits requests to the HTTP methods in ALLOWED_METHODS (METHOD_PROTECTION_RULE of the app
 * protection). Without ALLOWED_METHODS the common methods are allowed and others, such as TRACE
 * and CONNECT, are not. Method names are compared in upper case.
 */
package com.zoho.security.api.protection;

import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class HttpMethodProtectionRule extends APIProtectionRule {

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema(APIProtectionRule.CONFIG_SCHEMA);

	public static final ConfigAttributeSchema<Collection<String>> ALLOWED_METHODS = CONFIG_SCHEMA.defineStringCollection("ALLOWED_METHODS",
			Arrays.asList("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS"));

	private final Set<String> allowedMethods;

	public HttpMethodProtectionRule(ConfigData configData) {
		super(configData);
		Set<String> methods = new LinkedHashSet<>();
		for (String method : configData.get(ALLOWED_METHODS)) {
			methods.add(method.trim().toUpperCase(Locale.ROOT));
		}
		this.allowedMethods = Collections.unmodifiableSet(methods);
	}

	public Set<String> getAllowedMethods() {
		return allowedMethods;
	}
}
