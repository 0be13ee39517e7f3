/*
 * The HTTP API firewall part of the system firewall configuration. Its CONFIGURATION properties
 * give the character encodings applied to requests and responses (default UTF-8), whether
 * malicious referers are monitored, whether API access samples and per-API stats are recorded, and
 * whether PII detection runs. A configuration section may also carry the app's protection
 * (APP_PROTECTION), HTTP protection policies (HTTP_PROTECTION_POLICY), locations (LOCATION), IP
 * groups (IP_GROUP), rate-limit cache pools (CACHE_CONFIGURATION) and rate-limit rules
 * (RATE_LIMIT, see HttpRateLimitRule; rule names are unique). The merged configuration
 * takes its properties through the property-map constructor and these sections through
 * withSections (remote ones first, build ones otherwise). Under safeInit a bad entry is logged and
 * skipped; otherwise it fails the construction.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.AppProtection;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.ip.WAFIPGroup;
import com.zoho.security.agent.location.WAFLocation;
import com.zoho.security.agent.protection.policy.WAFProtectionPolicy;
import com.zoho.security.agent.protection.policy.WAFProtectionPolicyStore;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.api.http.HttpRateLimitRule;
import com.zoho.security.core.type.IP;
import com.zoho.security.pii.detector.PIIDetectorFactory;
import com.zoho.security.util.constant.ConfigPropertyConstant;
import com.zoho.security.util.containers.Tuple;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.CheckedConsumer;
import com.zoho.security.util.function.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIFirewallConfiguration {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIFirewallConfiguration.class.getName());

	public static final String CONFIG_PROPERTY = "CONFIGURATION";
	public static final String APP_PROTECTION = "APP_PROTECTION";
	public static final String HTTP_PROTECTION_POLICY = "HTTP_PROTECTION_POLICY";
	public static final String LOCATION = "LOCATION";
	public static final String IP_GROUP = "IP_GROUP";
	public static final String CACHE_CONFIGURATION = "CACHE_CONFIGURATION";
	public static final String RATE_LIMIT = "RATE_LIMIT";

	private Map<String, WAFConfigProperty> configProperty;
	private boolean safeInit;

	private String apiHttpRequestCharacterEncoding = ConfigPropertyConstant.API_HTTP_REQUEST_CHARACTER_ENCODING_DEFAULT;
	private String apiHttpResponseCharacterEncoding = ConfigPropertyConstant.API_HTTP_RESPONSE_CHARACTER_ENCODING_DEFAULT;
	private boolean monitorMaliciousRefererEnable;
	private boolean apiAccessRecordEnable;
	private boolean apiAccessStatsEnabled;
	private boolean piiDetectionEnabled;

	private Function<PIIDetectorFactory, WAFConfigurationException> piiDetectorFactorySupplier;
	private PIIDetectorFactory piiDetectorFactory;

	private AppProtection appProtection;
	private WAFProtectionPolicyStore httpProtectionPolicies;
	private Map<String, WAFLocation> locations;
	private Map<Long, WAFIPGroup> ipGroups;
	private Map<String, List<CacheConfiguration>> cacheConfigurations;
	private List<HttpRateLimitRule> rateLimitRules;

	public HttpAPIFirewallConfiguration() {
	}

	public HttpAPIFirewallConfiguration(AgentBroker agentBroker, DataFormat data, boolean safeInit) throws WAFConfigurationException {
		this(agentBroker, null, data, safeInit);
	}

	/**
	 * @param portalConfig the portal's configuration; the DAO merges portal and app sections, so
	 *                     only this section is read here
	 */
	public HttpAPIFirewallConfiguration(AgentBroker agentBroker, HttpAPIFirewallConfiguration portalConfig, DataFormat data, boolean safeInit) throws WAFConfigurationException {
		this.safeInit = safeInit;
		if (data != null) {
			this.configProperty = WAFConfigUtil.loadConfigProperty(data.getAllChildAsFormat(CONFIG_PROPERTY), safeInit);
			initSections(data);
		}
		initConfiguration();
	}

	public HttpAPIFirewallConfiguration(Map<String, WAFConfigProperty> configProperty, Function<PIIDetectorFactory, WAFConfigurationException> piiDetectorFactory) throws WAFConfigurationException {
		this.configProperty = configProperty;
		this.piiDetectorFactorySupplier = piiDetectorFactory;
		initConfiguration();
	}

	/**
	 * The merged configuration's sections (app protection, protection policies, locations, IP
	 * groups, cache pools, rate-limit rules): each is taken from primary (the remote configuration) when it has one,
	 * otherwise from fallback (the build configuration). Either may be null.
	 *
	 * @return this configuration
	 */
	public HttpAPIFirewallConfiguration withSections(HttpAPIFirewallConfiguration primary, HttpAPIFirewallConfiguration fallback) {
		HttpAPIFirewallConfiguration first = primary == null ? new HttpAPIFirewallConfiguration() : primary;
		HttpAPIFirewallConfiguration second = fallback == null ? new HttpAPIFirewallConfiguration() : fallback;
		this.appProtection = first.appProtection != null ? first.appProtection : second.appProtection;
		this.httpProtectionPolicies = hasPolicies(first.httpProtectionPolicies) ? first.httpProtectionPolicies : second.httpProtectionPolicies;
		this.locations = first.locations != null ? first.locations : second.locations;
		this.ipGroups = first.ipGroups != null ? first.ipGroups : second.ipGroups;
		this.cacheConfigurations = first.cacheConfigurations != null ? first.cacheConfigurations : second.cacheConfigurations;
		this.rateLimitRules = first.rateLimitRules != null ? first.rateLimitRules : second.rateLimitRules;
		return this;
	}

	/**
	 * A configuration assembled from sections already read, as the configuration DAO joins its
	 * portal and app configurations.
	 */
	HttpAPIFirewallConfiguration(Map<String, WAFConfigProperty> configProperty, AppProtection appProtection, WAFProtectionPolicyStore httpProtectionPolicies,
			Map<String, WAFLocation> locations, Map<Long, WAFIPGroup> ipGroups, Map<String, List<CacheConfiguration>> cacheConfigurations,
			List<HttpRateLimitRule> rateLimitRules) {
		this.configProperty = configProperty;
		this.appProtection = appProtection;
		this.httpProtectionPolicies = httpProtectionPolicies;
		this.locations = locations;
		this.ipGroups = ipGroups;
		this.cacheConfigurations = cacheConfigurations;
		this.rateLimitRules = rateLimitRules;
		initConfiguration();
	}

	private static boolean hasPolicies(WAFProtectionPolicyStore store) {
		return store != null && !store.getprotectionPolicyMap().isEmpty();
	}

	private void initConfiguration() {
		WAFConfigUtil.setStringConfig(configProperty, ConfigPropertyConstant.API_HTTP_REQUEST_CHARACTER_ENCODING, value -> this.apiHttpRequestCharacterEncoding = value.trim());
		WAFConfigUtil.setStringConfig(configProperty, ConfigPropertyConstant.API_HTTP_RESPONSE_CHARACTER_ENCODING, value -> this.apiHttpResponseCharacterEncoding = value.trim());
		WAFConfigUtil.setBooleanConfig(configProperty, ConfigPropertyConstant.MONITOR_MALICIOUS_REFERER_ENABLE, Boolean.FALSE, enable -> this.monitorMaliciousRefererEnable = enable);
		WAFConfigUtil.setBooleanConfig(configProperty, ConfigPropertyConstant.API_ACCESS_RECORD_ENABLE, Boolean.FALSE, enable -> this.apiAccessRecordEnable = enable);
		WAFConfigUtil.setBooleanConfig(configProperty, ConfigPropertyConstant.ENABLE_API_ACCESS_STATS, Boolean.FALSE, enable -> this.apiAccessStatsEnabled = enable);
		WAFConfigUtil.setBooleanConfig(configProperty, ConfigPropertyConstant.PII_DETECTION_ENABLE, Boolean.FALSE, enable -> this.piiDetectionEnabled = enable);
	}

	@SuppressWarnings("rawtypes")
	private void initSections(DataFormat data) throws WAFConfigurationException {
		DataFormat<?> appProtectionData = data.getFirstChildAsFormat(APP_PROTECTION);
		if (appProtectionData != null) {
			load(APP_PROTECTION, appProtectionData, entry -> this.appProtection = new AppProtection(entry));
		}
		Collection<DataFormat> policies = data.getAllChildAsFormat(HTTP_PROTECTION_POLICY);
		if (policies != null) {
			this.httpProtectionPolicies = new WAFProtectionPolicyStore();
			for (DataFormat policy : policies) {
				load(HTTP_PROTECTION_POLICY, policy, entry -> this.httpProtectionPolicies.add(WAFProtectionPolicy.from(entry)));
			}
		}
		Collection<DataFormat> locationList = data.getAllChildAsFormat(LOCATION);
		if (locationList != null) {
			this.locations = new LinkedHashMap<>();
			for (DataFormat location : locationList) {
				load(LOCATION, location, entry -> {
					WAFLocation wafLocation = WAFLocation.from(entry);
					this.locations.put(wafLocation.getName(), wafLocation);
				});
			}
		}
		Collection<DataFormat> ipGroupList = data.getAllChildAsFormat(IP_GROUP);
		if (ipGroupList != null) {
			this.ipGroups = new HashMap<>();
			for (DataFormat ipGroup : ipGroupList) {
				load(IP_GROUP, ipGroup, entry -> {
					WAFIPGroup group = WAFIPGroup.from(entry);
					this.ipGroups.put(group.getId(), group);
				});
			}
		}
		Collection<DataFormat> cacheList = data.getAllChildAsFormat(CACHE_CONFIGURATION);
		if (cacheList != null) {
			this.cacheConfigurations = new LinkedHashMap<>();
			for (DataFormat cache : cacheList) {
				load(CACHE_CONFIGURATION, cache, entry -> {
					CacheConfiguration cacheConfiguration = new CacheConfiguration(entry);
					this.cacheConfigurations.computeIfAbsent(cacheConfiguration.getPoolName(), pool -> new ArrayList<>()).add(cacheConfiguration);
				});
			}
		}
		Collection<DataFormat> rateLimitList = data.getAllChildAsFormat(RATE_LIMIT);
		if (rateLimitList != null) {
			this.rateLimitRules = new ArrayList<>();
			for (DataFormat rateLimit : rateLimitList) {
				load(RATE_LIMIT, rateLimit, entry -> addRateLimitRule(this.rateLimitRules, new HttpRateLimitRule(entry)));
			}
		}
	}

	/**
	 * @throws WAFConfigurationException ERROR_RATE_LIMIT_RULE_MISCONFIGURATION when a rule of that
	 *         name is already in the list
	 */
	private static void addRateLimitRule(List<HttpRateLimitRule> rules, HttpRateLimitRule rule) throws WAFConfigurationException {
		for (HttpRateLimitRule existing : rules) {
			if (existing.getName().equals(rule.getName())) {
				LOGGER.log(Level.SEVERE, "Rate limit rule {0} is defined twice", rule.getName());
				throw new WAFConfigurationException(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
			}
		}
		rules.add(rule);
	}

	private void load(String section, DataFormat<?> entry, CheckedConsumer<DataFormat<?>, WAFConfigurationException> loader) throws WAFConfigurationException {
		try {
			loader.accept(entry);
		} catch (WAFConfigurationException | RuntimeException e) {
			if (!safeInit) {
				throw e;
			}
			LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Invalid " + section + " entry skipped: " + entry), e);
		}
	}

	/**
	 * Creates the PII detector factory when PII detection is enabled.
	 */
	public void loadConfiguration() throws WAFConfigurationException {
		if (piiDetectionEnabled && piiDetectorFactorySupplier != null && piiDetectorFactory == null) {
			this.piiDetectorFactory = piiDetectorFactorySupplier.apply();
		}
	}

	public Map<String, WAFConfigProperty> getConfigProperty() {
		return configProperty;
	}

	public String getApiHttpRequestCharacterEncoding() {
		return apiHttpRequestCharacterEncoding;
	}

	public String getApiHttpResponseCharacterEncoding() {
		return apiHttpResponseCharacterEncoding;
	}

	public boolean isMonitorMaliciousRefererEnable() {
		return monitorMaliciousRefererEnable;
	}

	public boolean isAPIAccessRecordEnable() {
		return apiAccessRecordEnable;
	}

	public boolean isAPIAccessStatsEnabled() {
		return apiAccessStatsEnabled;
	}

	public PIIDetectorFactory getPIIDetectorFactory() {
		return piiDetectorFactory;
	}

	public AppProtection getAppProtection() {
		return appProtection;
	}

	public WAFProtectionPolicyStore getHttpProtectionPolicies() {
		return httpProtectionPolicies;
	}

	public Map<String, WAFLocation> getLocation() {
		return locations;
	}

	public Map<Long, WAFIPGroup> getIPGroupMap() {
		return ipGroups;
	}

	/**
	 * @return whether the address is in the IP group of that id; an unknown group is logged and
	 *         counts as not containing it
	 */
	public boolean ipGroupContains(long ipGroupId, IP ip) {
		WAFIPGroup group = ipGroups == null ? null : ipGroups.get(ipGroupId);
		if (group == null) {
			LOGGER.log(Level.WARNING, "IP group {0} does not exist", ipGroupId);
			return false;
		}
		return group.contains(ip);
	}

	public Map<String, List<CacheConfiguration>> getCacheConfigurations() {
		return cacheConfigurations;
	}

	/**
	 * @return the rate-limit rules in configuration order, or null when none are configured
	 */
	public List<HttpRateLimitRule> getRateLimitRules() {
		return rateLimitRules;
	}

	/**
	 * @return the cache configurations grouped by pool name and Redis host:port (one shard)
	 */
	public Map<Tuple<String, String>, List<CacheConfiguration>> getPoolNameVsCacheConfigShardMap() {
		if (cacheConfigurations == null) {
			return null;
		}
		Map<Tuple<String, String>, List<CacheConfiguration>> shards = new LinkedHashMap<>();
		for (List<CacheConfiguration> pool : cacheConfigurations.values()) {
			for (CacheConfiguration cache : pool) {
				shards.computeIfAbsent(new Tuple<>(cache.getPoolName(), cache.getHost() + ":" + cache.getPort()), key -> new ArrayList<>()).add(cache);
			}
		}
		return shards;
	}
}
