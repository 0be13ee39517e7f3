/*
 * The security configuration of one application context, built from its security XML files by
 * RuleSetParser: the security properties, named regexes, descriptions and examples, JSON templates,
 * default parameters, authentication policies, named file-extension sets, http-templates (named
 * sets of URL rules of their own), and the URL rules in declaration order (also filed in a
 * URLRuleStore for lookup). Properties are checked as they are added: the API security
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
import com.zoho.security.util.StringUtil;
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
	private final Map<String, FileExtensionRule> fileExtensionRules = new LinkedHashMap<>();
	private final Map<String, com.zoho.security.api.http.HttpTemplate> httpTemplates = new LinkedHashMap<>();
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

	/** @return the {@code <file-extension>} sets by name, in declaration order */
	public Map<String, FileExtensionRule> getFileExtensionRules() {
		return Collections.unmodifiableMap(fileExtensionRules);
	}

	void addFileExtensionRule(FileExtensionRule rule) throws ConfigValidationException {
		putUnique(fileExtensionRules, StringUtil.emptyToNull(rule.getName()), rule, "file-extension");
	}

	void addHttpTemplate(com.zoho.security.api.http.HttpTemplate template) throws ConfigValidationException {
		putUnique(httpTemplates, template.getName(), template, "http-template");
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

	// ---- Agent boot and the gRPC interceptor ----

	/** Property: true when the application authenticates through IAM. */
	static final String USE_IAM = "use.iam";
	/** Property: true to run the agent against the AppSense control server (hybrid mode). */
	static final String ENABLE_APPSENSE = "enable.appsense";
	/** Property: true to build a captcha manager for the agent. */
	static final String ENABLE_CAPTCHA = "enable.captcha";
	/** Property: true to create the PII detector of the context at start-up. */
	static final String ENABLE_PII_DETECTOR = "enable.pii.detector";
	/** Property: true to screen file uploads only after the request is authenticated. */
	static final String FILE_UPLOAD_AFTER_AUTHENTICATION = "file.upload.after.authentication";

	/** The properties of each context, by context name, in the order they were added. */
	public static final Map<String, SecurityFilterProperties> FILTER_INSTANCES = new java.util.concurrent.ConcurrentHashMap<>();

	private static volatile String contextName;
	private static volatile boolean usingIAMImpl;

	private final List<java.io.File> securityConfigFiles = new ArrayList<>();
	private volatile com.zoho.security.agent.AgentBroker agentBroker;
	private volatile com.zoho.security.amw.AMWConfigurationProvider amwConfigurationProvider;
	private SecurityProvider securityProvider = new SecurityProvider();
	private com.zoho.security.pii.detector.PIIDetectorFactory piiDetectorFactory;

	public static void addFilterInstance(String contextName, SecurityFilterProperties sfp) {
		FILTER_INSTANCES.put(contextName, sfp);
	}

	/**
	 * @return the properties of the request's context: the context path without its slash ("ROOT"
	 *         for the root context), or the only registered instance; null when none fits
	 */
	public static SecurityFilterProperties getInstance(javax.servlet.http.HttpServletRequest request) {
		if (request != null) {
			String path = request.getContextPath();
			String name = path == null || path.isEmpty() || "/".equals(path) ? "ROOT" : path.replaceFirst("^/", "");
			SecurityFilterProperties sfp = FILTER_INSTANCES.get(name);
			if (sfp != null) {
				return sfp;
			}
		}
		return FILTER_INSTANCES.size() == 1 ? FILTER_INSTANCES.values().iterator().next() : null;
	}

	/**
	 * Reads the security XML of a context: {@code securityXmlPath} names one file or a directory
	 * whose *.xml files are read in name order; a relative path is taken from {@code buildDir}.
	 * Each file must have a {@code <security>} root; besides the HTTP model it may hold the gRPC
	 * sections, which the agent reads from {@link #getSecurityConfigFiles()}.
	 *
	 * @throws ConfigValidationException when the path holds no security XML or a file is invalid
	 */
	public void init(String securityXmlPath, String buildDir, String contextName) throws Exception {
		if (securityXmlPath == null || securityXmlPath.trim().isEmpty()) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "securityXmlPath", securityXmlPath, "the security XML path is required");
		}
		java.io.File path = new java.io.File(securityXmlPath.trim());
		if (!path.isAbsolute() && buildDir != null && !buildDir.trim().isEmpty()) {
			path = new java.io.File(buildDir.trim(), securityXmlPath.trim());
		}
		List<java.io.File> files = new ArrayList<>();
		if (path.isDirectory()) {
			java.io.File[] xmlFiles = path.listFiles((dir, name) -> name.endsWith(".xml"));
			if (xmlFiles != null) {
				java.util.Arrays.sort(xmlFiles);
				files.addAll(java.util.Arrays.asList(xmlFiles));
			}
		} else if (path.isFile()) {
			files.add(path);
		}
		if (files.isEmpty()) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "securityXmlPath", path.getPath(), "no security XML file found");
		}
		SecurityFilterProperties.contextName = contextName;
		for (java.io.File file : files) {
			RuleSetParser.initSecurityRules(this, file, false);
			securityConfigFiles.add(file);
		}
		usingIAMImpl = "true".equalsIgnoreCase(securityProperties.getProperty(USE_IAM));
		String providerClass = securityProperties.getProperty(SecurityProvider.PROPERTY);
		if (providerClass != null && !providerClass.isEmpty()) {
			securityProvider = SecurityUtil.loadAndInstantiate(providerClass, SecurityProvider.class);
		}
	}

	/** @return the security XML files init read, in reading order */
	public List<java.io.File> getSecurityConfigFiles() {
		return Collections.unmodifiableList(securityConfigFiles);
	}

	/** @return the context name given to the last init */
	public static String getContextName() {
		return contextName;
	}

	public static boolean isROOTContext() {
		return contextName == null || "ROOT".equals(contextName) || contextName.isEmpty() || "/".equals(contextName);
	}

	public static boolean isUsingIAMImpl() {
		return usingIAMImpl;
	}

	/** @return the application name (system property zoho.security.app.name) */
	public static String getServiceName() {
		return System.getProperty(AgentBootConfigurationConstant.ZSEC_APP_NAME);
	}

	/** @return the intra-DC SystemAuth signing algorithm (system property of the same key) */
	public static String getAgentAuthenticatorIntraDCSysAuthAlgorithm() {
		return System.getProperty(AgentBootConfigurationConstant.SYSTEMAUTH_INTRADC_ALGORITHM, com.zoho.security.agent.AgentBootConfigValue.SYSTEMAUTH_INTRADC_ALGORITHM_DV);
	}

	/** @return the intra-DC SystemAuth key (system property of the same key, Base64 PKCS#8 RSA), or null */
	public static java.security.PrivateKey getPrivateKey() {
		String key = System.getProperty(AgentBootConfigurationConstant.SYSTEMAUTH_INTRADC_PRIVATEKEY);
		if (key == null || key.trim().isEmpty()) {
			return null;
		}
		try {
			byte[] encoded = java.util.Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
			return java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(encoded));
		} catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Invalid " + AgentBootConfigurationConstant.SYSTEMAUTH_INTRADC_PRIVATEKEY, e);
		}
	}

	/** @return true when a SystemAuth key is configured, so the agent signs JWT system-auth tokens */
	public static boolean isEnabledJwtSystemAuthTokenGeneration() {
		return getPrivateKey() != null;
	}

	/** @return the HTTP proxy of the agent's outgoing calls; none is configured in the security XML */
	public static ProxyConfig getProxyConfig() {
		return null;
	}

	public boolean isAppSenseEnabled() {
		return "true".equalsIgnoreCase(securityProperties.getProperty(ENABLE_APPSENSE));
	}

	public boolean isCaptchaEnabled() {
		return "true".equalsIgnoreCase(securityProperties.getProperty(ENABLE_CAPTCHA));
	}

	/** @return the zoho.security.agent.file.system.access.enable property, null when unset (the agent mode decides) */
	public Boolean isAgentFileAccessEnabled() {
		return booleanProperty(AgentBootConfigurationConstant.ZSEC_FILE_ACCESS_ENABLED);
	}

	/** @return the zoho.security.portal.id property, else the system property of that name */
	public String getZohoSecurityPortalId() {
		return securityProperties.getProperty(AgentBootConfigurationConstant.ZSEC_PORTAL_ID, System.getProperty(AgentBootConfigurationConstant.ZSEC_PORTAL_ID));
	}

	public boolean fileUploadAfterAuthentication() {
		return "true".equalsIgnoreCase(securityProperties.getProperty(FILE_UPLOAD_AFTER_AUTHENTICATION));
	}

	/** @return the default authenticator of the context (property authentication.provider), or null when none is named */
	public Authenticator getAuthenticationProvider() {
		Authenticator authenticator = authenticationProvider;
		if (authenticator == null) {
			String className = securityProperties.getProperty(AUTHENTICATION_PROVIDER);
			if (!SecurityUtil.isValid(className)) {
				return null;
			}
			try {
				authenticator = SecurityUtil.loadAndInstantiate(className.trim(), Authenticator.class);
			} catch (Exception e) {
				throw new IAMSecurityException("INVALID_CONFIGURATION", e);
			}
			authenticationProvider = authenticator;
		}
		return authenticator;
	}

	/** Property naming the default Authenticator class (public no-argument constructor). */
	static final String AUTHENTICATION_PROVIDER = "authentication.provider";
	private volatile Authenticator authenticationProvider;

	/** @return the plug-ins of the context; none is configured in the security XML */
	public List<com.zoho.security.SFCorePlugin> getPlugins() {
		return null;
	}

	/** @return the {@code <http-template>}s by name, in declaration order */
	public Map<String, com.zoho.security.api.http.HttpTemplate> getHttpTemplates() {
		return Collections.unmodifiableMap(httpTemplates);
	}

	/** @return the captcha configuration of the context; none in the security XML, so the agent's own applies */
	public com.zoho.security.captcha.CaptchaConfiguration getCaptchaConfiguration() {
		return null;
	}

	/** @return the RASP configuration of the context; none in the security XML */
	public com.zoho.security.rasp.RASPConfiguration getRASPConfiguration() {
		return null;
	}

	/** @return the API security configuration of the context; none in the security XML */
	public java.util.Optional<APISecurityConfiguration> getAPISecurityConfiguration() {
		return java.util.Optional.empty();
	}

	public com.zoho.security.amw.AMWConfigurationProvider getAMWConfigurationProvider() {
		return amwConfigurationProvider;
	}

	/** Replaces the antimalware configuration with the one the agent built from remote configuration. */
	public void setAVRemoteConfig(com.zoho.security.amw.AMWConfigurationProvider provider) {
		this.amwConfigurationProvider = provider;
	}

	public void setAgentBroker(com.zoho.security.agent.AgentBroker agentBroker) {
		this.agentBroker = agentBroker;
	}

	public com.zoho.security.agent.AgentBroker getAgentBroker() {
		return agentBroker;
	}

	/** @return the application's hooks (security property security.provider), never null */
	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	private final com.zoho.security.api.multipart.MultipartParserEngine multipartParserEngine = new com.zoho.security.api.multipart.tomcat.TomcatMultipartParserEngine();

	/** @return the engine that parses multipart bodies (Tomcat's fileupload) */
	public com.zoho.security.api.multipart.MultipartParserEngine getMultipartParserEngine() {
		return multipartParserEngine;
	}

	/** @return property multipart.max.part.header.size in bytes, -1 (the parser's default) when not set */
	public int getMaxPartHeaderSize() {
		String value = securityProperties.getProperty("multipart.max.part.header.size");
		return value == null || value.trim().isEmpty() ? -1 : Integer.parseInt(value.trim());
	}

	/** @return property enable.file.rule.override: the provider may replace a configured upload rule */
	public boolean isEnableFileRuleOverrideOption() {
		return "true".equalsIgnoreCase(securityProperties.getProperty("enable.file.rule.override"));
	}

	/** @return property enable.reqinfo.file.hash: uploaded files are hashed */
	public boolean isenableReqInfoFileHashFromProperty() {
		return "true".equalsIgnoreCase(securityProperties.getProperty("enable.reqinfo.file.hash"));
	}

	/** @return property reqinfo.file.hash.algorithm, SHA-256 by default */
	public String getreqInfoFileHashAlgorithmFromProperty() {
		return securityProperties.getProperty("reqinfo.file.hash.algorithm", "SHA-256");
	}

	/** @return property ignore.empty.file: zero-byte uploads are dropped */
	public boolean isIgnoreEmptyFile() {
		return "true".equalsIgnoreCase(securityProperties.getProperty("ignore.empty.file"));
	}

	/** Creates the PII detector of the context when the enable.pii.detector property is true. */
	public void initPiiDetector() {
		if (!"true".equalsIgnoreCase(securityProperties.getProperty(ENABLE_PII_DETECTOR))) {
			return;
		}
		try {
			piiDetectorFactory = com.zoho.security.pii.detector.PIIDetectorFactory.createFactoryInstance();
		} catch (com.zoho.security.pii.PIIException e) {
			java.util.logging.Logger.getLogger(SecurityFilterProperties.class.getName()).log(java.util.logging.Level.SEVERE, "PII detector initialisation failed", e);
		}
	}

	/** @return the PII detector factory, or null when none was created */
	public com.zoho.security.pii.detector.PIIDetectorFactory getPiiDetectorFactory() {
		return piiDetectorFactory;
	}

	/** Property: comma-separated client IPs the pre-validation rate limiter never locks. */
	static final String TRUSTED_IPS = "trusted.ips";

	private volatile PreValidationRateLimitConfig preValidationRateLimitConfig;

	/**
	 * @return the pre-validation rate limiter settings, read from the security properties on first
	 *         use (after the configuration is loaded)
	 */
	public PreValidationRateLimitConfig getPreValidationRateLimitConfig() {
		PreValidationRateLimitConfig config = preValidationRateLimitConfig;
		if (config == null) {
			preValidationRateLimitConfig = config = new PreValidationRateLimitConfig(securityProperties);
		}
		return config;
	}

	/** @return how the filter answers the error code */
	public ExceptionRule getExceptionRule(String errorCode) {
		return ExceptionRule.defaultRule(errorCode);
	}

	/**
	 * Looks up the URL rule of the path and picks its declaration for the request's method and the
	 * value the query string gives the declaration's operation-param, or the declaration without
	 * an operation value. A request that names http-templates (attribute HttpTemplate class name,
	 * set on a request carried in a gRPC field) is matched within those templates, in the order
	 * named; ALL_URL_RULE or none means the URL rules of the {@code <urls>}.
	 *
	 * @return the matched declaration, or empty when the path or method is not declared
	 */
	public java.util.Optional<ActionRule> findActionRuleByQueryString(javax.servlet.http.HttpServletRequest request, String uri, String queryString) {
		Object templateNames = request.getAttribute(com.zoho.security.api.http.HttpTemplate.class.getName());
		URLRule urlRule = null;
		if (templateNames == null || com.zoho.security.api.http.HttpTemplate.ALL_URL_RULE.equals(templateNames)) {
			urlRule = urlRuleStore.lookup(uri, patternMatcherTimeoutInMillis, patternMatcherMaxIterationCount);
		} else {
			for (String name : StringUtil.splitToList(',', templateNames.toString())) {
				com.zoho.security.api.http.HttpTemplate template = httpTemplates.get(name);
				urlRule = template != null ? template.getUrlRuleStore().lookup(uri, patternMatcherTimeoutInMillis, patternMatcherMaxIterationCount) : null;
				if (urlRule != null) {
					break;
				}
			}
		}
		if (urlRule == null) {
			return java.util.Optional.empty();
		}
		String method = request.getMethod();
		for (ActionRule candidate : urlRule.getAllActionRule()) {
			String operationParam = candidate.getOperationParam();
			if (operationParam != null && candidate.getOperationValue() != null && method != null && method.equalsIgnoreCase(candidate.getMethod())) {
				String value = queryParameter(queryString, operationParam);
				if (value != null && value.equals(candidate.getOperationValue())) {
					return java.util.Optional.of(candidate);
				}
			}
		}
		return java.util.Optional.ofNullable(urlRule.getActionRule(method, null));
	}

	private static String queryParameter(String queryString, String name) {
		if (queryString == null) {
			return null;
		}
		for (String pair : queryString.split("&")) {
			int eq = pair.indexOf('=');
			String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8);
			if (key.equals(name)) {
				return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** @return whether a loaded context lists the IP in its trusted.ips property */
	public static boolean isTrustedIP(String ip) {
		if (ip == null) {
			return false;
		}
		for (SecurityFilterProperties sfp : FILTER_INSTANCES.values()) {
			String trusted = sfp.securityProperties.getProperty(TRUSTED_IPS);
			if (trusted != null) {
				for (String entry : trusted.split(",")) {
					if (ip.equals(entry.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return the rate-limit Redis cache configurations of the pool in the agent's HTTP API firewall
	 *         configuration, or null when there is no agent, configuration or such pool
	 */
	public List<com.zoho.security.agent.ratelimiter.server.CacheConfiguration> getCacheConfigurationList(String poolName) {
		com.zoho.security.agent.AgentBroker broker = agentBroker;
		com.zoho.security.agent.config.SystemFirewallConfiguration systemConfiguration = broker == null ? null : broker.getSystemConfiguration();
		if (systemConfiguration == null || systemConfiguration.getAPIFirewallConfig() == null) {
			return null;
		}
		Map<String, List<com.zoho.security.agent.ratelimiter.server.CacheConfiguration>> cacheConfigurations = systemConfiguration.getAPIFirewallConfig().getCacheConfigurations();
		return cacheConfigurations == null ? null : cacheConfigurations.get(poolName);
	}
}
