/*
 * The security configuration of one application context, built from its security XML files by
 * RuleSetParser: the security properties, named regexes, descriptions and examples, JSON templates,
 * default parameters, authentication policies, and the URL rules in declaration order (also filed
 * in a URLRuleStore for lookup). Properties are checked as they are added: the API security
 * switches must be true or false, the external exposure oauth_only or all, numbers must be numbers,
 * and a configured MCP security provider class must load. The pattern-matcher limits are
 * process-wide, as they bound every regex the path router evaluates.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.constant.ConfigPropertyConstant;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.apisecurity.mcp.MCPSecurityProvider;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.constant.AgentBootConfigurationConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SecurityFilterProperties {

	/** Property: timeout in milliseconds of a path-param regex match; 0 or less for none. */
	static final String PATTERN_MATCHER_TIMEOUT = "pattern.matcher.timeout";
	/** Property: iteration limit of a path-param regex match; 0 or less for none. */
	static final String PATTERN_MATCHER_MAX_ITERATION = "pattern.matcher.max.iteration";
	/** Property: name of the CSRF token parameter that CSRF-protected URLs accept. */
	static final String CSRF_PARAM_NAME = "csrf.param.name";
	/** Property: true to report every custom attribute written without the c- prefix. */
	static final String DEVELOPMENT_MODE = "development.mode";

	private static final Set<String> BOOLEAN_PROPERTIES = Set.of(ConfigPropertyConstant.OAS_GENERATOR_ENABLE,
			ConfigPropertyConstant.MCP_ENABLE, ConfigPropertyConstant.WELL_KNOWN_CATALOG_ENABLE,
			ConfigPropertyConstant.OAS_REFERENCE_VALIDATION_ENABLE, ConfigPropertyConstant.MCP_OUTPUT_SCHEMA_ENABLE,
			DEVELOPMENT_MODE);

	private static final Set<String> INT_PROPERTIES = Set.of(ConfigPropertyConstant.MCP_TOOLS_PAGE_SIZE,
			PATTERN_MATCHER_TIMEOUT, PATTERN_MATCHER_MAX_ITERATION);

	private static volatile int patternMatcherTimeoutInMillis = -1;
	private static volatile int patternMatcherMaxIterationCount = -1;

	private final Properties securityProperties = new Properties();
	private final Map<String, RegexRule> regexes = new LinkedHashMap<>();
	private final Map<String, Description> descriptionsRegistry = new LinkedHashMap<>();
	private final Map<String, Example> examplesRegistry = new LinkedHashMap<>();
	private final Map<String, JSONTemplateRule> jsonTemplateRuleMap = new LinkedHashMap<>();
	private Map<String, ParameterRule> defaultParameters;
	private final Map<String, AuthenticationRule> authenticationRuleMap = new LinkedHashMap<>();
	private final URLRuleStore urlRuleStore = new URLRuleStore();
	private final List<URLRule> urlRules = new ArrayList<>();
	private final CustomAttributeReport customAttributeReport = new CustomAttributeReport();
	private MCPSecurityProvider mcpSecurityProvider;

	public SecurityFilterProperties() {
	}

	/** @return the security server's base URL (system property zoho.security.control.server.url), or null when unset */
	public static String getZohoSecurityServerHost() {
		return System.getProperty(AgentBootConfigurationConstant.ZSEC_SERVER_HOST);
	}

	/** @return the timeout of a path-param regex match in milliseconds, 0 or less for none */
	public static int getPatternMatcherTimeoutInMillis() {
		return patternMatcherTimeoutInMillis;
	}

	/** @return the iteration limit of a path-param regex match, 0 or less for none */
	public static int getPatternMatcherMaxIterationCount() {
		return patternMatcherMaxIterationCount;
	}

	/**
	 * Adds a {@code <property>}, checking the value of the properties this class interprets.
	 */
	void addProperty(String name, String value) throws ConfigValidationException {
		String trimmed = value == null ? "" : value.trim();
		if (BOOLEAN_PROPERTIES.contains(name) && !"true".equalsIgnoreCase(trimmed) && !"false".equalsIgnoreCase(trimmed)) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, name, value, "the property must be true or false");
		}
		if (INT_PROPERTIES.contains(name)) {
			try {
				Integer.parseInt(trimmed);
			} catch (NumberFormatException e) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, name, value, "the property must be a whole number", e);
			}
		}
		if (ConfigPropertyConstant.OAS_EXTERNAL_EXPOSE.equals(name) && APISecurityConfiguration.OASExternalExposure.fromValue(trimmed).isEmpty()) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, name, value, "the property must be oauth_only or all");
		}
		if (ConfigPropertyConstant.MCP_PROVIDER.equals(name)) {
			try {
				mcpSecurityProvider = SecurityUtil.loadAndInstantiate(trimmed, MCPSecurityProvider.class);
			} catch (Exception e) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, name, value, "the MCP security provider cannot be loaded: " + (e.getCause() != null ? e.getCause() : e), e);
			}
		}
		if (PATTERN_MATCHER_TIMEOUT.equals(name)) {
			patternMatcherTimeoutInMillis = Integer.parseInt(trimmed);
		} else if (PATTERN_MATCHER_MAX_ITERATION.equals(name)) {
			patternMatcherMaxIterationCount = Integer.parseInt(trimmed);
		}
		securityProperties.setProperty(name, trimmed);
	}

	public Properties getSecurityProperties() {
		return securityProperties;
	}

	private Boolean booleanProperty(String name) {
		String value = securityProperties.getProperty(name);
		return value == null ? null : Boolean.valueOf(value);
	}

	public Boolean isOASGeneratorEnabled() {
		return booleanProperty(ConfigPropertyConstant.OAS_GENERATOR_ENABLE);
	}

	public Boolean isMcpEnabled() {
		return booleanProperty(ConfigPropertyConstant.MCP_ENABLE);
	}

	public Boolean isWellKnownCatalogEnabled() {
		return booleanProperty(ConfigPropertyConstant.WELL_KNOWN_CATALOG_ENABLE);
	}

	public Boolean isOASReferenceValidationEnabled() {
		return booleanProperty(ConfigPropertyConstant.OAS_REFERENCE_VALIDATION_ENABLE);
	}

	public boolean isMcpOutputSchemaEnabled() {
		return Boolean.TRUE.equals(booleanProperty(ConfigPropertyConstant.MCP_OUTPUT_SCHEMA_ENABLE));
	}

	/** @return the configured exposure of the external OpenAPI document, or {@code null} when unset */
	public APISecurityConfiguration.OASExternalExposure getOASExternalExposure() {
		return APISecurityConfiguration.OASExternalExposure.fromValue(securityProperties.getProperty(ConfigPropertyConstant.OAS_EXTERNAL_EXPOSE)).orElse(null);
	}

	/** @return the configured MCP security provider, or {@code null} when unset */
	public MCPSecurityProvider getMcpSecurityProvider() {
		return mcpSecurityProvider;
	}

	/** @return the configured MCP tools page size, 0 when unset */
	public int getMcpToolsPageSize() {
		String value = securityProperties.getProperty(ConfigPropertyConstant.MCP_TOOLS_PAGE_SIZE);
		return value == null ? 0 : Integer.parseInt(value);
	}

	public String getCSRFParamName() {
		return securityProperties.getProperty(CSRF_PARAM_NAME);
	}

	boolean isDevelopmentMode() {
		return Boolean.TRUE.equals(booleanProperty(DEVELOPMENT_MODE));
	}

	CustomAttributeReport getCustomAttributeReport() {
		return customAttributeReport;
	}

	/** @return the named regexes by name, in declaration order */
	public Map<String, RegexRule> getRegexes() {
		return Collections.unmodifiableMap(regexes);
	}

	public RegexRule getRegexRule(String name) {
		return name == null ? null : regexes.get(name);
	}

	void addRegex(RegexRule rule) throws ConfigValidationException {
		putUnique(regexes, rule.getName(), rule, "regex");
	}

	public Map<String, Description> getDescriptionsRegistry() {
		return Collections.unmodifiableMap(descriptionsRegistry);
	}

	void addDescription(Description description) throws ConfigValidationException {
		putUnique(descriptionsRegistry, description.getName(), description, "description");
	}

	public Map<String, Example> getExamplesRegistry() {
		return Collections.unmodifiableMap(examplesRegistry);
	}

	void addExample(Example example) throws ConfigValidationException {
		putUnique(examplesRegistry, example.getName(), example, "example");
	}

	public Map<String, JSONTemplateRule> getJSONTemplateRuleMap() {
		return Collections.unmodifiableMap(jsonTemplateRuleMap);
	}

	void addJSONTemplate(JSONTemplateRule rule) throws ConfigValidationException {
		putUnique(jsonTemplateRuleMap, rule.getName(), rule, "jsontemplate");
	}

	/** @return the {@code <defaultparams>} parameters by name, or {@code null} when none are declared */
	public Map<String, ParameterRule> getOverrideAllowedDefaultParameters() {
		return defaultParameters == null ? null : Collections.unmodifiableMap(defaultParameters);
	}

	void addDefaultParameter(ParameterRule rule) throws ConfigValidationException {
		if (defaultParameters == null) {
			defaultParameters = new LinkedHashMap<>();
		}
		putUnique(defaultParameters, rule.getParamName(), rule, "default param");
	}

	/** @return the authentication policies by name, in declaration order */
	public Map<String, AuthenticationRule> getAuthenticationRuleMap() {
		return Collections.unmodifiableMap(authenticationRuleMap);
	}

	void addAuthenticationRule(AuthenticationRule rule) throws ConfigValidationException {
		putUnique(authenticationRuleMap, rule.getRuleName(), rule, "authentication-policy");
	}

	URLRuleStore getURLRuleStore() {
		return urlRuleStore;
	}

	void addURLRule(URLRule rule) {
		urlRules.add(rule);
	}

	/** @return every URL rule, in declaration order */
	public Collection<URLRule> getAllURLRule() {
		return Collections.unmodifiableList(urlRules);
	}

	private static <V> void putUnique(Map<String, V> target, String name, V value, String kind) throws ConfigValidationException {
		if (name == null) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", null, "A " + kind + " needs a name");
		}
		if (target.containsKey(name)) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", name, "the " + kind + " is declared twice");
		}
		target.put(name, value);
	}
}
