/*
 * Holds two system firewall configurations built from separate data sets: a portal-level one, and
 * an app-level one that is constructed with the portal one passed in. Queries are answered by
 * combining the two. Property maps are merged so that app entries override portal entries with the
 * same name, and policy collections are joined into one. getSystemConfiguration assembles a new
 * SystemFirewallConfiguration from these merged views, plus pieces that come only from the app,
 * such as RASP, captcha, API security, instrumentation and gRPC settings. Both fields are final
 * and set once in the constructor, so every getter reads that single pair of configurations.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.AppProtection;
import com.zoho.security.agent.WAFUserThreatActorMap;
import com.zoho.security.agent.amw.config.ZohoAMWConfiguration;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.ip.WAFIPGroup;
import com.zoho.security.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.security.agent.location.WAFLocation;
import com.zoho.security.agent.protection.policy.WAFProtectionPolicyStore;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.api.http.HttpRateLimitRule;
import com.zoho.security.api.http.HttpTemplate;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.rule.WAFProtectionPolicy;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.tip.config.TIPConfiguration;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.containers.Tuple;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class SystemFirewallConfigurationDAO {

	private static final Logger LOGGER = Logger.getLogger(SystemFirewallConfigurationDAO.class.getName());
	
	/**
	 * Portal-level configuration; it is built first because the app configuration's constructor
	 * receives it.
	 */
	private final SystemFirewallConfiguration portalConfig;
	/**
	 * App-level configuration; in merged property maps its entries win over portal entries with
	 * the same key.
	 */
	private final SystemFirewallConfiguration appConfig;
	
	/**
	 * Delegates with the initialisation flag fixed to false.
	 */
	public SystemFirewallConfigurationDAO(AgentBroker agentBroker, DataFormat portalSystemConfigData, DataFormat appSystemConfigData, Map<String, HttpTemplate> httpTemplate) throws WAFConfigurationException, ConfigValidationException {
		this(agentBroker, portalSystemConfigData, appSystemConfigData, false, httpTemplate);
	}
	
	/**
	 * Delegates with a null HTTP template map, which is handed only to the app configuration.
	 */
	public SystemFirewallConfigurationDAO(AgentBroker agentBroker, DataFormat portalSystemConfigData, DataFormat appSystemConfigData, boolean safeInit) throws ConfigValidationException, WAFConfigurationException {
		this(agentBroker, portalSystemConfigData, appSystemConfigData, safeInit, null);
	}
	
	/**
	 * The order is required: portalConfig must exist before appConfig is built from it. An
	 * exception from either constructor propagates, so no DAO is created with a partial pair.
	 */
	public SystemFirewallConfigurationDAO(AgentBroker agentBroker, DataFormat portalSystemConfigData, DataFormat appSystemConfigData, boolean safeInit, Map<String, HttpTemplate> httpTemplate) throws ConfigValidationException, WAFConfigurationException {
		portalConfig = new SystemFirewallConfiguration(agentBroker, portalSystemConfigData, safeInit);
		appConfig = new SystemFirewallConfiguration(portalConfig, agentBroker, appSystemConfigData, safeInit, httpTemplate);
	}
		
	/**
	 * Each section getter below builds its own fresh holder object, and getSystemConfiguration
	 * fills the result from those merged values. The app auto id and the gRPC settings are read
	 * straight from appConfig, with no portal contribution.
	 */
	SystemFirewallConfiguration getSystemConfiguration(AgentBroker broker) throws WAFConfigurationException {
		SystemFirewallConfiguration systemFWConfig = new SystemFirewallConfiguration(broker);
		systemFWConfig.setFirewallConfiguration(getHttpFirewallConfig());
		systemFWConfig.setAMWConfiguration(getZohoAMWConfiguration());
		systemFWConfig.setTIPConfiguration(getTIPConfiguration());
		systemFWConfig.setAPIFirewallConfiguration(getAPIFirewallConfiguration());
		systemFWConfig.setRASPConfiguration(getRASPConfiguration());
		systemFWConfig.setAppAutoId(appConfig.getAppAutoId());
		systemFWConfig.setInstrumentationConfig(getJavaInstrumentationConfigs());
		systemFWConfig.setConfigProperty(getSystemFirewallConfigProperty());
		systemFWConfig.setEventConfiguration(getEventConfiguration());
		systemFWConfig.setCaptchaConfiguration(getCaptchaConfiguration());
		systemFWConfig.setAPISecurityConfiguration(getAPISecurityConfiguration());
		systemFWConfig.setGRPCConfiugration(appConfig.getGRPCConfiguration());
		return systemFWConfig;
	}
	
	/**
	 * Joins the API firewall properties with the app protection, protection policies, locations, IP groups, cache pools and rate-limit rules.
	 */
	HttpAPIFirewallConfiguration getAPIFirewallConfiguration() throws WAFConfigurationException { 
		return new HttpAPIFirewallConfiguration(getAPIFirewallConfigProperty(), getAppProtection(), getHttpProtectionPolicies(), getLocation(), getIPGroupMap(), getCacheConfigurations(), getRateLimitRules());
	}
	
	/**
	 * Pairs the merged HTTP firewall properties with the joined portal-plus-app policy collection.
	 */
	private HttpFirewallConfiguration getHttpFirewallConfig() throws WAFConfigurationException {
		HttpFirewallConfiguration httpConfig = new HttpFirewallConfiguration();
		httpConfig.setConfigProperty(getHttpFirewallConfigProperty());
		httpConfig.setPolicies(getPolicies());
		return httpConfig;
	}

	
	/**
	 * Reads only the app configuration. It needs both the HTTP and the API firewall sections to be
	 * present, though only the API one is used, and returns null otherwise.
	 */
	AppProtection getAppProtection() {
		if(appConfig != null && appConfig.getHttpFirewallConfig() != null && appConfig.getAPIFirewallConfig() != null) {
			return appConfig.getAPIFirewallConfig().getAppProtection();
		}
		return null;
	}
	
	protected RASPConfiguration getRASPConfiguration() {
		if(appConfig != null && appConfig.getRASPConfiguration() != null) {
			return appConfig.getRASPConfiguration();
		}
		return null;
		
	}
	
	protected DataFormat<?> getRemoteRASPConfigData() {
		if(appConfig != null) {
			return appConfig.getRemoteRASPConfigData();
		}
		return null;
	}

	private ZohoAMWConfiguration getZohoAMWConfiguration() {
		ZohoAMWConfiguration amwConfig = new ZohoAMWConfiguration();
		amwConfig.setConfigProperty(getAMWConfigProperty());
		return amwConfig;
	}
	
	private TIPConfiguration getTIPConfiguration() {
		TIPConfiguration tipConfig = new TIPConfiguration();
		tipConfig.setConfigProperty(getTIPConfigProperty());
		return tipConfig;
	}

	private EventConfiguration getEventConfiguration(){
		EventConfiguration eventConfig = new EventConfiguration();
		eventConfig.setConfigProperty(getEventConfigProperty());
		return eventConfig;
	}
	
	/**
	 * Comes from the app configuration alone; the portal configuration has no part in API
	 * security, captcha or remote captcha data.
	 */
	protected APISecurityConfiguration getAPISecurityConfiguration() {
		return appConfig.getAPISecurityConfiguration();
	}

	protected CaptchaConfiguration getCaptchaConfiguration() {
		return appConfig.getCaptchaConfiguration();
	}

	protected DataFormat<?> getRemoteCaptchaConfigData() {
		return appConfig.getRemoteCaptchaConfigData();
	}
	
	/**
	 * IP groups and locations come only from portalConfig; app-level values are never consulted.
	 * The result is null when the portal has no API firewall section.
	 */
	Map<Long, WAFIPGroup> getIPGroupMap() {
		if(portalConfig != null && portalConfig.getAPIFirewallConfig() != null) {
			return portalConfig.getAPIFirewallConfig().getIPGroupMap();
		}
		return null;
	}
	
	Map<String, WAFLocation> getLocation() {
		if(portalConfig != null && portalConfig.getAPIFirewallConfig() != null) {
			return portalConfig.getAPIFirewallConfig().getLocation();
		}
		return null;
	}
	
	/**
	 * Always returns null.
	 */
	WAFUserThreatActorMap getUserThreatActorMap() {
		return null;
	}
	
	/**
	 * Always returns null.
	 */
	Roaring64NavigableMap getInboundLoadBalancerIPs() {
		return null;
	}
	
	/**
	 * Portal policies come first, then app policies, and duplicates are kept: portal [P1, P2] with
	 * app [A1] gives [P1, P2, A1]. When isValid rejects the portal collection, the app collection
	 * itself is returned, possibly null, and no copy is made.
	 */
	Collection<WAFProtectionPolicy> getPolicies() {
		Collection<WAFProtectionPolicy> appPolicies = null;
		Collection<WAFProtectionPolicy> portalPolicies = null;
		
		if(appConfig != null && appConfig.getHttpFirewallConfig() != null) {
			
			appPolicies = appConfig.getHttpFirewallConfig().getPolicies();
		}
		if (portalConfig != null && portalConfig.getHttpFirewallConfig() != null) {
			portalPolicies = portalConfig.getHttpFirewallConfig().getPolicies();
		}
			
		if( !WAFCommonUtil.isValid(portalPolicies) ) {
			return appPolicies;
		}
		// Copying here keeps addAll from changing the portal configuration's own collection.
		Collection<WAFProtectionPolicy> policies = new ArrayList<WAFProtectionPolicy>(portalPolicies);
		if( WAFCommonUtil.isValid(appPolicies) ) {
			policies.addAll(appPolicies);
		}
		return policies;
	
	}
	
	/**
	 * Unlike getPolicies, this collects app lists before portal lists and re-adds every policy
	 * into a new store in that order. How repeats are handled is left to store.add. The result is
	 * never null; it is an empty store when neither side has policies.
	 */
	WAFProtectionPolicyStore getHttpProtectionPolicies() throws WAFConfigurationException {
		// Each element is one value list from a store's protection policy map; the map keys are
		// dropped.
		Collection<List<com.zoho.security.agent.protection.policy.WAFProtectionPolicy>> policies =new ArrayList<>();
		WAFProtectionPolicyStore appHttpProtectionPolicy = null;;
		WAFProtectionPolicyStore portalHttpProtectionPolicy = null;;
		if(appConfig != null && appConfig.getAPIFirewallConfig() != null) {
			appHttpProtectionPolicy = appConfig.getAPIFirewallConfig().getHttpProtectionPolicies();
			if(appHttpProtectionPolicy != null) {
				policies.addAll(appHttpProtectionPolicy.getprotectionPolicyMap().values()) ;
			}
		}
		if (portalConfig != null && portalConfig.getAPIFirewallConfig() != null) {
			portalHttpProtectionPolicy = portalConfig.getAPIFirewallConfig().getHttpProtectionPolicies();
			if(portalHttpProtectionPolicy != null) {
				policies.addAll(portalHttpProtectionPolicy.getprotectionPolicyMap().values()) ;
			}
		}
		
		WAFProtectionPolicyStore store = new WAFProtectionPolicyStore();
		
		for(List<com.zoho.security.agent.protection.policy.WAFProtectionPolicy> policiesList : policies) {
			for(com.zoho.security.agent.protection.policy.WAFProtectionPolicy policy :policiesList) {
				store.add(policy);
			}
		}
		return store;
	}
	
	/**
	 * The portal's rate-limit rules, then the app's; an app rule replaces the portal rule of its name.
	 */
	private List<HttpRateLimitRule> getRateLimitRules() {
		Map<String, HttpRateLimitRule> rules = new LinkedHashMap<>();
		for (SystemFirewallConfiguration config : Arrays.asList(portalConfig, appConfig)) {
			if (config != null && config.getAPIFirewallConfig() != null && config.getAPIFirewallConfig().getRateLimitRules() != null) {
				for (HttpRateLimitRule rule : config.getAPIFirewallConfig().getRateLimitRules()) {
					rules.put(rule.getName(), rule);
				}
			}
		}
		return rules.isEmpty() ? null : new ArrayList<>(rules.values());
	}

	@SuppressWarnings("unused")
	private Map<String, List<CacheConfiguration>> getCacheConfigurations() {
		if(appConfig != null && appConfig.getAPIFirewallConfig() != null) {
			return appConfig.getAPIFirewallConfig().getCacheConfigurations();
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private  Map<Tuple<String, String>, List<CacheConfiguration>> getPoolNameVsCacheConfigShardMap() {
		if(appConfig != null && appConfig.getAPIFirewallConfig() != null) {
			return appConfig.getAPIFirewallConfig().getPoolNameVsCacheConfigShardMap();
		}
		return null;
	}

	/**
	 * Merged with mergeConfigProperty, so app values override portal values for the same property
	 * name.
	 */
	Map<String, WAFConfigProperty> getHttpFirewallConfigProperty() {
		Map<String, WAFConfigProperty> appConfigProperty = null;
		Map<String, WAFConfigProperty> portalConfigProperty = null;

		if (appConfig != null && appConfig.getHttpFirewallConfig() != null) {
			appConfigProperty = appConfig.getHttpFirewallConfig().getConfigProperty();
		}
		if (portalConfig != null && portalConfig.getHttpFirewallConfig() != null) {
			portalConfigProperty = portalConfig.getHttpFirewallConfig().getConfigProperty();
		}
		return mergeConfigProperty(appConfigProperty, portalConfigProperty);
	}

	Map<String, WAFConfigProperty> getAPIFirewallConfigProperty() {
		Map<String, WAFConfigProperty> appConfigProperty = null;
		Map<String, WAFConfigProperty> portalConfigProperty = null;
		if (appConfig != null && appConfig.getAPIFirewallConfig() != null) {
			appConfigProperty = appConfig.getAPIFirewallConfig().getConfigProperty();
		}
		if (portalConfig != null && portalConfig.getAPIFirewallConfig() != null) {
			portalConfigProperty = portalConfig.getAPIFirewallConfig().getConfigProperty();
		}
		return mergeConfigProperty(appConfigProperty, portalConfigProperty);
	}

	/**
	 * Example: portal {A=1, B=2} and app {B=3, C=4} give a new map {A=1, B=3, C=4}. If isValid
	 * rejects the portal map, the app map is returned as is, without a copy and possibly null, so
	 * callers may receive the app configuration's own map. If only the app map is rejected, the
	 * result is a copy of the portal map.
	 */
	private Map<String, WAFConfigProperty> mergeConfigProperty(Map<String, WAFConfigProperty> appConfigProperty,
			Map<String, WAFConfigProperty> portalConfigProperty) {
		if (!WAFCommonUtil.isValid(portalConfigProperty)) {
			return appConfigProperty;
		}
		// Starting from a copy means putAll overrides shared keys without changing the portal
		// configuration's map.
		Map<String, WAFConfigProperty> configProperty = new HashMap<>(portalConfigProperty);
		if (WAFCommonUtil.isValid(appConfigProperty)) {
			configProperty.putAll(appConfigProperty);
		}
		return configProperty;

	}
	
	Map<String, WAFConfigProperty> getAMWConfigProperty() {
		Map<String, WAFConfigProperty> appConfigProperty = null;
		Map<String, WAFConfigProperty> portalConfigProperty = null;
		if (appConfig != null && appConfig.getZohoAMWConfiguration() != null) {
			appConfigProperty = appConfig.getZohoAMWConfiguration().getConfigProperty();
		}
		if (portalConfig != null && portalConfig.getZohoAMWConfiguration() != null) {
			portalConfigProperty = portalConfig.getZohoAMWConfiguration().getConfigProperty();
		}
		return mergeConfigProperty(appConfigProperty, portalConfigProperty);
	}
	
	Map<String, WAFConfigProperty> getTIPConfigProperty() {
		Map<String, WAFConfigProperty> appConfigProperty = null;
		Map<String, WAFConfigProperty> portalConfigProperty = null;
		if (appConfig != null && appConfig.getTIPConfiguration() != null) {
			appConfigProperty = appConfig.getTIPConfiguration().getConfigProperty();
		}
		if (portalConfig != null && portalConfig.getTIPConfiguration() != null) {
			portalConfigProperty = portalConfig.getTIPConfiguration().getConfigProperty();
		}
		return mergeConfigProperty(appConfigProperty, portalConfigProperty);
	}

	/**
	 * Each configuration's getEventConfiguration() result is dereferenced directly, so it must be
	 * non-null whenever that configuration exists.
	 */
	Map<String, WAFConfigProperty> getEventConfigProperty(){
		Map<String, WAFConfigProperty> appConfigProperty = null;
		Map<String, WAFConfigProperty> portalConfigProperty = null;

		if(appConfig != null)
		{
			appConfigProperty = appConfig.getEventConfiguration().getConfigProperty();
		}
		if(portalConfig != null)
		{
			portalConfigProperty = portalConfig.getEventConfiguration().getConfigProperty();
		}
		return mergeConfigProperty(appConfigProperty, portalConfigProperty);
	}
	
	/**
	 * Instrumentation settings come only from the app configuration; portal settings are not
	 * merged in.
	 */
	Collection<WAFJavaInstrumentation> getJavaInstrumentationConfigs() {
		if(appConfig != null) {
			return appConfig.getJavaInstrumentationConfigs();
		}
		return null;
	}
	
	/**
	 * Top-level system properties follow the same merge rule: portal entries are the base and app
	 * entries override them.
	 */
	Map<String, WAFConfigProperty> getSystemFirewallConfigProperty() {
		Map<String, WAFConfigProperty> appConfigProperty = null;
		Map<String, WAFConfigProperty> portalConfigProperty = null;
		
		if (appConfig != null && appConfig.getSystemFirewallConfigProperty() != null) {
			appConfigProperty = appConfig.getSystemFirewallConfigProperty();
		}
		if (portalConfig != null && portalConfig.getSystemFirewallConfigProperty() != null) {
			portalConfigProperty = portalConfig.getSystemFirewallConfigProperty();
		}
		return mergeConfigProperty(appConfigProperty, portalConfigProperty);
	}
	
	/**
	 * Read directly from the app configuration; getSystemConfiguration copies this same value into
	 * the configuration it builds.
	 */
	public long getAppAutoId() {
		return appConfig.getAppAutoId();
	}
	
}
