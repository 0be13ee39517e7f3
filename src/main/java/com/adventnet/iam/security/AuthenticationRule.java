/*
 * Builds an authentication rule from a policy XML element. The constructor runs initRule. It takes
 * a schema chosen by the element's tag name and keeps that schema's attribute names and the
 * resolved custom attributes. It then parses the element against the fixed auth-policy schema and
 * copies the name, provider, mode and type into the rule. The named provider is loaded into the
 * shared provider registry only when the registry has no entry for it. After construction the rule
 * is only read: the mode predicates and custom-attribute lookups draw on the state set here.
 */
package com.adventnet.iam.security;

import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.XMLDataFormat;

import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * <p>
 * This class represents an authentication policy rule
 * built from an authentication policy configuration element.
 * </p>
 */
public class AuthenticationRule extends com.zoho.security.api.protection.AuthenticationRule{
	private static final Logger LOGGER = Logger.getLogger(AuthenticationRule.class.getName());
	private String ruleName;
	/**
	 * Filled once during initRule and read only by getCustomAttribute, together with
	 * frameworkAttributeNames.
	 */
	private HashMap<String, String> customAttributes = null;
	/**
	 * Attribute names of the schema picked by the element's tag name; they go with the custom map
	 * into every SecurityUtil.getCustomAttribute lookup.
	 */
	private Set<String> frameworkAttributeNames = null;
	
	/**
	 * <p>
	 * Constructor to initialize the Authentication policy object from rule config
	 * </p>
	 *
	 * @param authPolicy {@link Element}
	 * 
	 * @param filterProps holds the {@link SecurityFilterProperties}
	 */
	AuthenticationRule(Element authPolicy, SecurityFilterProperties filterProps){
		initRule(authPolicy, filterProps);
	}
	
	/**
	 * Extract and store: scalars I need (name, provider, mode, type), framework attribute names (from schema), custom c- attributes (parse once)
	 * 
	 * @param authPolicy holds the {@link Element}
	 * 
	 * @param filterProps holds the {@link SecurityFilterProperties}
	 */
	private void initRule(Element authPolicy, SecurityFilterProperties filterProps) {
		// This tag-name schema feeds only the attribute-name set and custom-attribute resolution;
		// the standard attributes below are parsed with the fixed AuthPolicy schema instead.
		final ConfigSchema schema = SchemaRegistry.forElement(authPolicy.getTagName());
		this.frameworkAttributeNames = schema.getAttributeNames();
		this.customAttributes = SecurityUtil.resolveCustomAttributes(authPolicy, schema, filterProps);
		
		// Standard attributes parsed via ConfigData; a validation failure is wrapped into an IAMSecurityException.
		ConfigData config = null;
		try {
			config = ConfigData.from(new XMLDataFormat(authPolicy), SchemaRegistry.AuthPolicy.SCHEMA);
		} catch (final ConfigValidationException e) {
			LOGGER.log(Level.SEVERE, "Invalid Configuration: error message: {0}", e.getMessage());
			throw new IAMSecurityException("INVALID_CONFIGURATION", e);
		}
		
		this.ruleName = config.get(SchemaRegistry.AuthPolicy.NAME);
		
		final String authenticationProviderName = config.get(SchemaRegistry.AuthPolicy.PROVIDER);
		// Registration runs before any setter, so a provider that cannot be loaded aborts
		// construction with an IAMSecurityException and no rule is built.
		registerProviderIfAbsent(authenticationProviderName);
		this.setAuthenticationProviderName(authenticationProviderName);
		// Mode and type are stored through the inherited setters; isPublicUrl,
		// isAuthenticationRequired and isOptionalURL read the mode back through getAuthMode.
		this.setAuthMode(config.get(SchemaRegistry.AuthPolicy.MODE));
		this.setAuthType(config.get(SchemaRegistry.AuthPolicy.TYPE));
		
	}
	
	/**
     * Loads and registers the {@link com.zoho.security.api.auth.AuthenticationProvider} class named
     * {@code authenticationProviderName} if it is not already registered.
     *
     * @throws IAMSecurityException if the provider class cannot be loaded or instantiated
     */
	private void registerProviderIfAbsent(String authenticationProviderName) {
		// A registry hit skips loading entirely, so later rules that name the same provider use
		// the instance already registered.
		com.zoho.security.api.auth.AuthenticationProvider provider = com.zoho.security.api.auth.AuthenticationProviderRegistry.getAuthenticationProvider(authenticationProviderName);
		if(provider == null) {
			try {
				provider = SecurityUtil.loadAndInstantiate(authenticationProviderName,com.zoho.security.api.auth.AuthenticationProvider.class);
				com.zoho.security.api.auth.AuthenticationProviderRegistry.addAuthenticationProvider(authenticationProviderName, provider);
			} catch (Exception e) {
				// Any exception from loading, instantiating or registering ends up here; only its
				// text is logged, and callers see just the error code.
				LOGGER.log(Level.SEVERE, "Error while initializing authentication provider. Exception: {0}", e.toString());
				throw new IAMSecurityException("AUTHENTICATION_PROVIDER_INITIALIZATION_FAILED");
			}
		}
	}
	
	/**
     * Returns the name of this authentication rule.
     *
     * @return the rule name
     */
	String getRuleName() {
		return ruleName;
	}

	/**
     * Returns {@code true} if this rule permits access without authentication.
     *
     * @return {@code true} for a public URL
     */
	public boolean isPublicUrl() {
		// The three mode predicates each compare against a different constant, so at most one is
		// true; a mode outside these three makes all of them false.
		return com.zoho.security.api.protection.AuthenticationRule.AUTH_MODE.PUBLIC == this.getAuthMode();
	}

	/**
     * Returns {@code true} if this rule requires a fully authenticated user.
     *
     * @return {@code true} if authentication is required
     */
	public boolean isAuthenticationRequired() {
		return com.zoho.security.api.protection.AuthenticationRule.AUTH_MODE.REQUIRED == this.getAuthMode();
	}
	
	/**
     * Returns {@code true} if this rule permits, but does not require, authentication.
     *
     * @return {@code true} for an optional URL
     */
	public boolean isOptionalURL() {
		return com.zoho.security.api.protection.AuthenticationRule.AUTH_MODE.OPTIONAL == this.getAuthMode();
	}

	/**
     * Returns the value of the named custom attribute.
     *
     * @param customAttributeName the custom attribute name
     *
     * @return the attribute value
     */
	public String getCustomAttribute(String customAttributeName) {
		// Resolution is left to SecurityUtil, which receives both the parsed custom map and the
		// framework attribute names.
		return SecurityUtil.getCustomAttribute(customAttributes, frameworkAttributeNames, customAttributeName);
	}
	
}
