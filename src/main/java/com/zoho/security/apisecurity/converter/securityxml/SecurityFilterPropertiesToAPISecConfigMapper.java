/*
 * Converts a parsed SecurityFilterProperties rule model into an APISecurityConfiguration. map()
 * runs the steps in a fixed order. It first builds the shared registries (schemas, regexes,
 * descriptions), because the helper mappers receive this instance and can read them back through
 * the package-private accessors. It then maps the declared authentication rules and the APIs.
 * Mapping the APIs can add synthesized OAuth authentication and authorization rules and set
 * iamOAuthDeclared, so providers are mapped only afterwards. Unnameable component names and
 * duplicate API keys or names are reported to the context and skipped rather than thrown, and the
 * built configuration is checked by APIRelationshipValidator before it is returned.
 */
package com.zoho.security.apisecurity.converter.securityxml;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.AuthenticationRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RegexRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.URLRule;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.auth.APIAuthenticationProvider;
import com.zoho.security.apisecurity.auth.APIAuthenticationRule;
import com.zoho.security.apisecurity.auth.APIAuthorizationRule;
import com.zoho.security.apisecurity.converter.APISecurityConversionContext;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticCode;
import com.zoho.security.apisecurity.converter.securityxml.constant.SecurityXMLConversionConstant;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.apisecurity.core.RegexConfiguration;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIKey;
import com.zoho.security.apisecurity.http.relationship.APIRelationshipValidator;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Walks iam-security's canonical rule model and emits the
 * {@link APISecurityConfiguration} value objects.
 */
final class SecurityFilterPropertiesToAPISecConfigMapper {
	
	/**
	 * Diagnostic sink for every skipped or rejected item. SecurityXMLConverter inspects it after
	 * map() to decide whether the run failed.
	 */
	private final APISecurityConversionContext context;
	private final SecurityFilterProperties filterProps;
	/**
	 * Field initializers run before the constructor body, so context and filterProps are still
	 * unassigned while this mapper is being constructed.
	 */
	private final ParameterRuleToSchemaMapper parameterMapper = new ParameterRuleToSchemaMapper(this);
	
	/**
	 * These registries start empty and are replaced inside map(). Accessors called before map()
	 * therefore see empty maps.
	 */
	private Map<String, Schema> schemas = Collections.emptyMap();
	private Map<String, RegexConfiguration> regexes = Collections.emptyMap();
	private Map<String, Description> descriptions = Collections.emptyMap();
	
	private final JSONTemplateRuleToSchemaMapper templateMapper = new JSONTemplateRuleToSchemaMapper(this);
	
	/**
	 * Set by mapDefaultParams during mapSchemas to every merged default parameter name, including
	 * names for which no schema was produced.
	 */
	private Set<String> declaredDefaultParamNames = Collections.emptySet();
	
	/** True once an iam-auth provider is declared or synthesized — turns on
	 *  the authentication provider registration. */
	private boolean iamOAuthDeclared;
	
	SecurityFilterPropertiesToAPISecConfigMapper(APISecurityConversionContext context, SecurityFilterProperties filterProps) {
		this.context = context;
		this.filterProps = filterProps;
	}
	
	APISecurityConversionContext context() { return context; }
	SecurityFilterProperties filterProperties() { return filterProps; }
	ParameterRuleToSchemaMapper parameterMapper() { return parameterMapper; }
	
	APISecurityConfiguration map() throws APISecConfigInitializationException {
		// Shared dependencies: one pass each per run.
		this.schemas = mapSchemas();
		// Regexes and descriptions are filled in right after schemas, before any API mapping, so
		// per-action mappers can look them up.
		this.regexes = mapRegexes();
		this.descriptions = mapDescriptionsRegistry();
		
		// Declared rules are registered before mapAPIs, and synthesis skips any name already
		// present, so a declared rule wins over a synthesized one with the same name.
		Map<String, APIAuthenticationRule> authenticationRulesRegistry = mapAuthenticationRules();
        // Starts empty and is filled only by synthesizeOAuthAuthorizationRule while mapAPIs runs.
        Map<String, APIAuthorizationRule> authorizaionRulesRegistry = new LinkedHashMap<>();
		Map<HttpAPIKey, HttpAPI> apiMap = mapAPIs(authenticationRulesRegistry, authorizaionRulesRegistry);
		
		// Reported only after the APIs are mapped.
		templateMapper.reportUnreachableTemplates();
		
		final APISecurityConfiguration.Builder builder = APISecurityConfiguration.builder();
		
		builder.oasGeneratorEnabled(mapOASGeneratorEnabled());
        builder.mcpEnabled(mapMcpEnabled());
		builder.wellKnownCatalogEnabled(mapWellKnownCatalogEnabled());
		builder.oasReferenceValidationEnabled(mapOASReferenceValidationEnabled());
		builder.oasExternalExposure(filterProps.getOASExternalExposure());
		builder.mcpSecurityProvider(filterProps.getMcpSecurityProvider());
		builder.mcpToolsPageSize(filterProps.getMcpToolsPageSize());
		builder.regexes(regexes);
		// Must run after mapAPIs: synthesizing an OAuth authentication rule can set
		// iamOAuthDeclared, and calling this earlier would leave out the iam-auth provider.
		builder.authenticationProviders(mapAuthenticationProviders());
		builder.authenticationRules(authenticationRulesRegistry);
		builder.authorizationRules(authorizaionRulesRegistry);
		builder.descriptions(descriptions);
		// Each call to mapExamplesRegistry walks the registry again and reports unnameable names
		// again; examples() does the same.
		builder.examples(mapExamplesRegistry());
		builder.schemas(schemas);
		builder.apis(apiMap);
		
		APISecurityConfiguration configuration = builder.build();
		
		// The validator receives the same context, so problems it reports are counted by the
		// caller's error check.
		APIRelationshipValidator.validate(configuration, context);
		
		return configuration;
	}
	
	
	//
	// Accessors for provider
	//
	
	Set<String> declaredDefaultParamNames() { return declaredDefaultParamNames; }
	Map<String, Schema>  schemas()               { return schemas; }
	Map<String, RegexConfiguration> regexes()            { return regexes; }
	Map<String, Description>           descriptions()        { return descriptions; }
	/**
	 * Recomputed on every call rather than cached, so each call re-emits UNNAMEABLE_COMPONENT
	 * diagnostics.
	 */
	Map<String, Example>                  examples()        throws APISecConfigInitializationException { return mapExamplesRegistry(); }
	Boolean mapOASGeneratorEnabled() { return filterProps.isOASGeneratorEnabled(); }
	Boolean mapMcpEnabled() { return filterProps.isMcpEnabled(); }
	/** Whole-security-file well-known discovery-document exposure
	 *  flag. Null = omitted. */
	Boolean mapWellKnownCatalogEnabled() { return filterProps.isWellKnownCatalogEnabled(); }
	/** Whole-security-file OAS reference-validation toggle. Null =
	 *  field omitted. */
	Boolean mapOASReferenceValidationEnabled() { return filterProps.isOASReferenceValidationEnabled(); }
	
	// ---------- Component registries ----------
	Map<String, RegexConfiguration> mapRegexes() throws APISecConfigInitializationException {
		// Copying into a TreeMap fixes the output order by name, independent of the source map's
		// ordering.
		final Map<String, RegexRule> source = new TreeMap<>(filterProps.getRegexes()); // sorted by name
		Map<String, RegexConfiguration> result = new LinkedHashMap<>();
		for (Map.Entry<String, RegexRule> e : source.entrySet()) {
			RegexRule rule = e.getValue();
			// Only rules flagged as declared are exported as components.
			if (!rule.isDeclared()) continue;
			// A regex whose name is not a component name is reported and skipped;
			// rules naming it carry the pattern inline.
			if (!APIContractReferenceUtil.isComponentName(e.getKey())) {
				context.report(APISecurityConversionDiagnosticCode.UNNAMEABLE_COMPONENT, null,
						"regex",
						"Regex '" + e.getKey() + "' is not exported as a named component because its name is not a component name ([a-zA-Z0-9.\\-_]+); every rule naming it carries the pattern inline instead");
				continue;
			}
			RegexConfiguration.Builder builder = RegexConfiguration.builder();
			builder.name(e.getKey());
			builder.pattern(rule.getPattern());
			// A non-positive value becomes null, so the field is omitted. For example, a timeout
			// of 0 becomes null, while 500 stays 500; iteration works the same way.
			builder.timeout(rule.getTimeOut() > 0 ? rule.getTimeOut() : null);
			builder.iteration(rule.getIterationCount() > 0 ? rule.getIterationCount() : null);
			builder.description(rule.getDescription());
			result.put(e.getKey(), builder.build());
		}
		return result;
	}

	// ---------- Authentication rules ----------

	Map<String, APIAuthenticationRule> mapAuthenticationRules() throws APISecConfigInitializationException {
        Map<String, APIAuthenticationRule> result = new LinkedHashMap<>();
		// Iteration keeps the source map's order, and the entry key, not anything inside the rule,
		// becomes the rule name.
		for(Map.Entry<String, AuthenticationRule> e : filterProps.getAuthenticationRuleMap().entrySet()) {
			AuthenticationRule rule = e.getValue();
            APIAuthenticationRule.Builder builder = APIAuthenticationRule.builder();
			builder.name(e.getKey());
			builder.provider(rule.getAuthenticationProvider());
			// The enum constant name is matched as text. PUBLIC and OPTIONAL map across directly,
			// while any other name or a null mode becomes REQUIRED.
			builder.mode(mapMode(rule.getAuthMode() != null ? rule.getAuthMode().name() : null));
			builder.type(rule.getAuthType() != null ? rule.getAuthType().name() : null);
			// Mark the iam-auth OAuth2 provider seen — drives provider registration.
			if (SecurityXMLConversionConstant.IAM_PROVIDER_FQCN.equals(rule.getAuthenticationProvider())) {
				iamOAuthDeclared = true;
			}
			result.put(e.getKey(), builder.build());
		}
		return result;
	}

	// ---------- Authentication providers ----------

	/**
	 * For an action without a named authentication rule that declares OAuth
	 * scopes, registers a derived iam-auth OAuth2 authentication rule once.
	 */
	private void synthesizeOAuthAuthenticationRule(ActionRule actionRule,
			Map<String, APIAuthenticationRule> authenticationRules)
            throws APISecConfigInitializationException {
		// An action that names its own rule needs nothing synthesized; that rule is expected among
		// the declared ones.
		if (actionRule.getAuthenticationRuleName() != null) {
			return;
		}
		// Null when the action declares no scopes or has an empty authentication scheme.
		final String name = oauthAuthenticationRuleName(actionRule);
		if (name == null) {
			return;
		}
		// The first action producing a given name defines the rule; later actions with the same
		// scheme reuse it unchanged.
		if (authenticationRules.containsKey(name)) {
			return;
		}
        APIAuthenticationRule.Builder builder = APIAuthenticationRule.builder();
		builder.name(name);
		builder.provider(SecurityXMLConversionConstant.IAM_PROVIDER_FQCN);
		// The scheme is upper-cased before matching. For example, "optional" gives OPTIONAL, and
		// "required" or any unknown value gives REQUIRED.
		builder.mode(mapMode(StringUtil.toUpperCase(actionRule.getAuthentication())));
		builder.type("oauth2");
		// Setting the flag here makes mapAuthenticationProviders register the iam-auth provider
		// even when no declared rule uses it.
		iamOAuthDeclared = true;
		authenticationRules.put(name, builder.build());
	}

	/**
	 * Returns the explicit rule name whenever there is one. Otherwise it needs both scopes and a
	 * non-empty scheme. For example, no name, scopes [read] and scheme "Required" give
	 * "auth_mode_required"; no name and no scopes give null.
	 */
	String oauthAuthenticationRuleName(ActionRule actionRule) {
		String explicitName = actionRule.getAuthenticationRuleName();
		if (explicitName == null && !declaresNoOAuthScopes(actionRule)) {
			String authScheme = actionRule.getAuthentication();
			if (authScheme != null && !authScheme.isEmpty()) {
				return "auth_mode_" + StringUtil.toLowerCase(authScheme);
			}
			return null;
		}
		return explicitName;
	}

	/**
	 * Registers one iam-auth authorization rule per distinct OAuth scope set,
	 * named after the normalized scope key.
	 */
    private void synthesizeOAuthAuthorizationRule(ActionRule actionRule, Map<String, APIAuthorizationRule> authorizaionRulesRegistry) throws APISecConfigInitializationException {
		// Null when the action declares no scopes, so no rule is added.
		String name = oauthAuthorizationRuleName(actionRule);
		if (name == null) {
			return;
		}
		// Actions whose scope lists normalize to the same key share one rule, and the first such
		// action supplies its permissions.
		if (authorizaionRulesRegistry.containsKey(name)) {
			return;
		}
        APIAuthorizationRule.Builder authzRuleBuilder = APIAuthorizationRule.builder();
        authzRuleBuilder.name(name);
        authzRuleBuilder.provider(SecurityXMLConversionConstant.IAM_PROVIDER_FQCN);
        // Permissions keep source order and duplicates, trimmed and with blanks dropped. The rule
        // name, however, is built from the untrimmed list.
        authzRuleBuilder.permissions(trimmedNonEmpty(actionRule.getOAuthScopeList()));
		authorizaionRulesRegistry.put(name, authzRuleBuilder.build());
	}

	String oauthAuthorizationRuleName(ActionRule actionRule) {
		if (declaresNoOAuthScopes(actionRule)) {
			return null;
		}
		// For example, scopes ["write", "Read"] sort to ["Read", "write"] and give
		// "oauth_scope_read_write".
		return "oauth_scope_" + buildNormalizedScopeKey(actionRule.getOAuthScopeList());
	}

    Map<String, APIAuthenticationProvider> mapAuthenticationProviders() throws APISecConfigInitializationException {
		// With no iam-auth rule declared or synthesized, no provider is emitted at all.
		if (!iamOAuthDeclared) {
			return Collections.emptyMap();
		}
		Properties secProps = filterProps.getSecurityProperties();
		String rawDomain = secProps != null
				? secProps.getProperty("com.adventnet.iam.internal.server") : null;
		Map<String, String> oAuthProviderConfig = new LinkedHashMap<>();
		// A missing or blank server property leaves the configuration map empty, but the provider
		// is still registered.
		if (rawDomain != null && !rawDomain.trim().isEmpty()) {
			oAuthProviderConfig.put("com.adventnet.iam.internal.server", rawDomain.trim());
		}
		Map<String, APIAuthenticationProvider> result = new LinkedHashMap<>();
		APIAuthenticationProvider.Builder builder = APIAuthenticationProvider.builder();
		builder.name(SecurityXMLConversionConstant.IAM_PROVIDER_FQCN);
		builder.type("oauth2");
		builder.configuration(oAuthProviderConfig);
		// Keyed by the same constant that the declared and synthesized rules carry as their
		// provider.
		result.put(SecurityXMLConversionConstant.IAM_PROVIDER_FQCN, builder.build());
		return result;
	}
	
	// ---------- Descriptions / examples registries ----------
	/** The declared, NAMEABLE-only {@code <descriptions>} components; a
	 *  name that is not a component name is skipped and reported. */
	Map<String, Description> mapDescriptionsRegistry() throws APISecConfigInitializationException {
		return nameableComponents(filterProps.getDescriptionsRegistry(), "description");
	}
	
	/** The declared, NAMEABLE-only examples — {@link #mapDescriptionsRegistry() the same
	 *  skip-and-report policy} as the descriptions registry. */
	Map<String, Example> mapExamplesRegistry() throws APISecConfigInitializationException {
		return nameableComponents(filterProps.getExamplesRegistry(), "example");
	}
	
	/** Keep the component-name-valid entries of a registry, reporting each dropped name. */
	private <T> Map<String, T> nameableComponents(Map<String, T> declared, String configType) throws APISecConfigInitializationException {		
		// A LinkedHashMap keeps the kept entries in the registry's order.
		Map<String, T> nameable = new LinkedHashMap<>();
		
		for (Map.Entry<String, T> e : declared.entrySet()) {
			if (APIContractReferenceUtil.isComponentName(e.getKey())) {
				nameable.put(e.getKey(), e.getValue());
			} else {
				context.report(APISecurityConversionDiagnosticCode.UNNAMEABLE_COMPONENT, null,
						configType,
						"The " + configType + " named '" + e.getKey()
						+ "' is not exported as a named component because its name is not a component name ([a-zA-Z0-9.\\-_]+); every rule naming it carries what it declares inline instead");
			}
		}

		return nameable;
    }
	
	// ---------- Schemas ----------
	JSONTemplateRuleToSchemaMapper templateMapper() { return templateMapper; }

	Map<String, Schema> mapSchemas() throws APISecConfigInitializationException {
		Map<String, Schema> schemasMap = new LinkedHashMap<>();
		// Default-param schemas are put after template schemas, so on an identical key the
		// default-param entry replaces the template one.
		schemasMap.putAll(templateMapper.map());
		schemasMap.putAll(mapDefaultParams());
		return schemasMap;
	}
	
	private Map<String, Schema> mapDefaultParams() throws APISecConfigInitializationException {
		Map<String, ParameterRule> allDefaultParams = getAllDefaultParams();
		// Recorded before the empty check, and regardless of whether mapParameter yields a schema,
		// so the set lists every merged default name.
		declaredDefaultParamNames = Collections.unmodifiableSet(allDefaultParams.keySet());
		if (allDefaultParams.isEmpty()) return Collections.emptyMap();

		Map<String, Schema> schemasMap = new LinkedHashMap<>();
		for(Map.Entry<String, ParameterRule> e : allDefaultParams.entrySet()) {
			// An empty Optional means no schema for that parameter. For example, a parameter "foo"
			// is stored under "default-param.foo".
			parameterMapper.mapParameter(e.getValue()).ifPresent(s -> schemasMap.put("default-param." + e.getKey(), s));
		}
		return schemasMap;
	}
	
	private Map<String, ParameterRule> getAllDefaultParams() {
		// Built-in defaults are copied into a TreeMap so they come out sorted by name. Entries
		// from filterProps with the same name then replace them.
		Map<String, ParameterRule> allDefaultParams = new TreeMap<String, ParameterRule>(SecurityRequestWrapper.getDefaultParameters());
		Map<String, ParameterRule> overrideAllowedDefaultParams = filterProps.getOverrideAllowedDefaultParameters();
		if(overrideAllowedDefaultParams != null) {
			allDefaultParams.putAll(overrideAllowedDefaultParams);
		}
		return allDefaultParams;
	}

	// ---------- APIs ----------
	/**
	 * Maps every action rule, in URL rule declaration order, to its APIs.
	 * Duplicate runtime keys and duplicate API names are reported and skipped;
	 * for each mapped action the OAuth authentication and authorization rules
	 * are synthesized.
	 */
	Map<HttpAPIKey, HttpAPI> mapAPIs(Map<String, APIAuthenticationRule> authenticationRulesRegistry,
			Map<String, APIAuthorizationRule> authorizaionRulesRegistry) throws APISecConfigInitializationException {
		
		Map<HttpAPIKey, HttpAPI> apis = new LinkedHashMap<>();

		// Maps each accepted API name to its key, so a name is unique across all actions, not just
		// within one.
		Map<String, HttpAPIKey> nameIndex = new LinkedHashMap<>();
		for (ActionRule actionRule : actionRules()) {
			final ActionRuleToHttpAPIMapper mapper = new ActionRuleToHttpAPIMapper(this, actionRule);
			// The key is computed before mapping, so an action with a duplicate runtime key is
			// reported without being mapped at all.
			final HttpAPIKey key = mapper.key();
			
			if (apis.containsKey(key)) {
				context.report(APISecurityConversionDiagnosticCode.DUPLICATE_API_RUNTIME_KEY, key,
						"api",
						"Duplicate API runtime key: " + key);
				
				continue;
			}
			
			Optional<Map<HttpAPIKey, HttpAPI>> apiMap = mapper.map();
			// The primary API must be accepted first. If the mapper returns nothing, or the
			// primary name is a duplicate, the whole action is skipped, including its extra APIs
			// and OAuth rule synthesis.
			if (apiMap.isEmpty() || !putAPI(key, apiMap.get().get(key), apis, nameIndex)) {
				continue;
			}
			
			// Synthesis runs only for actions whose primary API was accepted.
			synthesizeOAuthAuthenticationRule(actionRule, authenticationRulesRegistry);
			synthesizeOAuthAuthorizationRule(actionRule, authorizaionRulesRegistry);
			
			for(final Map.Entry<HttpAPIKey, HttpAPI> entry : apiMap.get().entrySet()) {
				if(!entry.getKey().equals(key)) { // the primary API was already put above
					// The extra APIs of an action are checked for duplicate names one by one, and
					// each clash is reported and dropped on its own.
					putAPI(entry.getKey(), entry.getValue(), apis, nameIndex);
				}
			}
		}
        return apis;
    }
	
	// ---------- PUT API ----------
	private boolean putAPI(final HttpAPIKey key, final HttpAPI api, Map<HttpAPIKey, HttpAPI> apis, Map<String, HttpAPIKey> nameIndex) throws APISecConfigInitializationException {
		// Checked before anything is stored, so a rejected API leaves both maps unchanged.
		if (nameIndex.containsKey(api.getName())) {
			context.report(APISecurityConversionDiagnosticCode.DUPLICATE_API_NAME, key,
					"api-name",
					"Duplicate API name: " + api.getName() + " for key: " + key);
			return false;
		}
		
		apis.put(key, api);
		nameIndex.put(api.getName(), key);
		
		return true;
	}
	
	// ---------- Walkers ----------
	/**
	 * All action rules of {@code filterProps.getAllURLRule()}, in URL rule order.
	 */
	private List<ActionRule> actionRules() {
		final List<ActionRule> result = new ArrayList<ActionRule>();
		// Action rules come out in URL rule order, then in each rule's own action order, which
		// makes this the order of mapAPIs.
		for (URLRule ur : filterProps.getAllURLRule()) {
			result.addAll(ur.getAllActionRule());
		}
		return result;
	}
	
	/**
	 * True when the action declares no OAuth scopes (null or empty list).
	 */
	static boolean declaresNoOAuthScopes(ActionRule actionRule) {
		final List<String> scopeList = actionRule.getOAuthScopeList();
		return scopeList == null || scopeList.isEmpty();
	}
	
	/** Sorted, lower-cased scopes joined with '_'. */
	private static String buildNormalizedScopeKey(List<String> scopes) {
		// The list is copied so that sorting does not reorder the action's own scope list.
		List<String> normalScopes = new ArrayList<>(scopes);
		Collections.sort(normalScopes);
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < normalScopes.size(); i++) {
			if (i > 0) {
				key.append('_');
			}
			key.append(StringUtil.toLowerCase(normalScopes.get(i)));
		}
		return key.toString();
	}
	
	/**
	 * Trim + drop-blank, preserving order and duplicates.
	 */
	private static List<String> trimmedNonEmpty(List<String> scopes) {
		if (scopes == null) return Collections.emptyList();
		final List<String> result = new ArrayList<>();
		for (String s : scopes) {
			final String trimmed = s.trim();
			if (!trimmed.isEmpty()) result.add(trimmed);
		}
		return result;
	}

	// ---------- Authentication mode mapping ----------

	private static APIAuthenticationRule.Mode mapMode(String mode) {
		// Matching is exact and case-sensitive; a null or unknown mode falls through to REQUIRED.
		if ("PUBLIC".equals(mode)) return APIAuthenticationRule.Mode.PUBLIC;
		if ("OPTIONAL".equals(mode)) return APIAuthenticationRule.Mode.OPTIONAL;
		return APIAuthenticationRule.Mode.REQUIRED;
	}
}
