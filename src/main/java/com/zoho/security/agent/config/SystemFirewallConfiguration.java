/*
 * Builds and holds the agent-wide security configuration: one object per module (HTTP firewall,
 * AMW, TIP, API firewall, RASP, event, captcha, API security, gRPC), plus a flat property map,
 * Java instrumentation entries and an app auto id, all read from a parsed configuration tree. The
 * safeInit flag decides what happens on failure: when set, a module or property that fails is
 * logged and left null or at its default, and RASP and captcha are deferred with their raw data
 * kept; otherwise the exception reaches the caller. The constructor that takes portalConfig builds
 * each module on top of the matching module of that parent configuration. After construction,
 * initConfiguration turns the property map into typed fields, and loadConfiguration or
 * reloadConfiguration then push instrumentation entries to WAFInstrumentUtil and, on reload, make
 * the broker rebuild its captcha manager and API security handler.
 */
package com.zoho.security.agent.config;

import com.adventnet.iam.security.ProxyConfig;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.amw.config.ZohoAMWConfiguration;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.security.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.security.api.grpc.GrpcSecurityConfiguration;
import com.zoho.security.api.http.HttpTemplate;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.captcha.config.CaptchaConfigurationSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.security.core.util.CoreFileUtil;
import com.zoho.security.lib.urlconnection.WAFProxyServer;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPConfigurationSchema;
import com.zoho.security.tip.config.TIPConfiguration;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.constant.ConfigPropertyConstant;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.CheckedSupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class include zoho system firewall configuration.
 * for example: proxy configuration
 */
public class SystemFirewallConfiguration {
	
	private static final Logger					LOGGER						= Logger.getLogger (SystemFirewallConfiguration.class.getName ());

	/**
	 * Names of child nodes looked up in the configuration data; instantiate also uses each name to
	 * label its module in failure logs.
	 */
	public static final String					HTTP_FIREWALL_CONFIGURATION			= "HTTP_FIREWALL_CONFIGURATION";
	public static final String					HTTP_API_FIREWALL_CONFIGURATION		= "HTTP_API_FIREWALL_CONFIGURATION";
	public static final String					AMW_CONFIGURATION					= "AMW_CONFIGURATION";
	public static final String					TIP_CONFIGURATION					= "TIP_CONFIGURATION";
	public static final String					JAVA_INSTRUMENTATION_CONFIG			= "JAVA_INSTRUMENTATION_CONFIG";
	static final String							RASP_CONFIGURATION					= "RASP_CONFIGURATION";
	static final String							EVENT_CONFIGURATION					= "EVENT_CONFIGURATION";
	static final String							CAPTCHA_CONFIGURATION				= "CAPTCHA_CONFIGURATION";
	static final String							API_SECURITY_CONFIGURATION			= "API_SECURITY_CONFIGURATION";
	public static final String					GRPC_SECURITY_CONFIGURATION			= "GRPC_SECURITY_CONFIGURATION";
	public static final String					CONFIG_PROPERTY						= "CONFIGURATION";
	static final String							PORTAL								= "PORTAL";
	static final String							APP									= "APP";
	
	private AgentBroker							agentBroker							= null;
	/**
	 * Stays -1 when no configuration data was given or when APP_AUTO_ID cannot be parsed as a
	 * long.
	 */
	private long								appAutoId									= -1;
	private HttpFirewallConfiguration			firewallConfiguration				= null;
	private HttpAPIFirewallConfiguration		httpAPIFirewallConfig				= null;
	private ZohoAMWConfiguration				zohoAMWConfiguration				= null;
	private TIPConfiguration					tipConfiguration					= null;
	private RASPConfiguration					raspConfiguration					= null;
	/**
	 * Raw RASP node kept only when safeInit defers RASP construction; in that case
	 * raspConfiguration stays null and callers must build RASP from this data later.
	 */
	private DataFormat<?>						remoteRASPConfigData;
	
	private CaptchaConfiguration				captchaConfiguration				= null;
	private GrpcSecurityConfiguration			grpcSecurityConfiguration			= null;
	/**
	 * Raw captcha node kept under safeInit, in the same way as remoteRASPConfigData, while
	 * captchaConfiguration stays null.
	 */
	private DataFormat<?>						remoteCaptchaConfigData;
	private APISecurityConfiguration			apiSecurityConfiguration			= null;
	private EventConfiguration  				eventConfiguration					= null;
    
	private ProxyConfig							proxyConfig;
	
	/**
	 * Holds the library default until initConfigurationContext replaces it with the
	 * uri.prefix.strip.list property, or with the same default when that property is absent.
	 */
	private List<String>						uriPrefixStripList				= ConfigPropertyConstant.URI_PREFIX_STRIP_LIST_DV;
	private boolean								uriPrefixStripWAFURLOnly		= false;
	private boolean								uriTrailingSlashIgnore			= false;
	
	/**
	 * Keyed by property name. Every load*Config helper and initFileUploadStore read from this map,
	 * so it must be filled before initConfiguration runs.
	 */
	private Map<String, WAFConfigProperty>		configProperty					= null;
	
	/**
	 * These typed settings keep their Java defaults (0 or false) until initConfigurationContext
	 * runs; the DataFormat constructors do not call it themselves.
	 */
	private int									liveAttackQueueSize;
	private int									agentSchedulerPoolSize;
	private boolean 							isInstrumentationEnabled;
	private Collection<WAFJavaInstrumentation>	javaInstrumentationConfigs		= null;
	
	private boolean								packageCACertsDiscoveryEnabled;
	private boolean								packageWAFMilestoneDiscoveryEnabled;
	private boolean								agentStatsEnabled;
	private boolean								dependencyEvidenceNotifierEnabled;
	private boolean								rateLimitRedisMetricsPublisherEnabled;
	private String 								fileUploadStore;
	/**
	 * When true, instantiate and loadSafely log failures and carry on instead of throwing, so one
	 * broken module or property does not stop the rest from loading.
	 */
	private boolean 							safeInit = false;
	
	protected SystemFirewallConfiguration(AgentBroker agentBroker) {
		this.agentBroker = agentBroker;
	}
	
	/**
	 * Builds every module from its child node except RASP and gRPC, so raspConfiguration and
	 * grpcSecurityConfiguration stay null. Modules are built first, then the property map,
	 * instrumentation entries and app id. The event configuration and the property map both read
	 * the CONFIGURATION children.
	 */
	protected SystemFirewallConfiguration(AgentBroker agentBroker, DataFormat configurationData, boolean safeInit) throws WAFConfigurationException, ConfigValidationException {
		this.agentBroker = agentBroker;
		this.safeInit	 = safeInit;
	
		this.firewallConfiguration	= instantiate(HTTP_FIREWALL_CONFIGURATION, () -> new HttpFirewallConfiguration(configurationData.getFirstChildAsFormat(HTTP_FIREWALL_CONFIGURATION), safeInit));
		this.zohoAMWConfiguration	= instantiate(AMW_CONFIGURATION, () -> new ZohoAMWConfiguration(configurationData.getFirstChildAsFormat(AMW_CONFIGURATION), safeInit));
		this.tipConfiguration		= instantiate(TIP_CONFIGURATION, () -> new TIPConfiguration(configurationData.getFirstChildAsFormat(TIP_CONFIGURATION), safeInit));
		this.httpAPIFirewallConfig	= instantiate(HTTP_API_FIREWALL_CONFIGURATION, () -> new HttpAPIFirewallConfiguration(agentBroker, configurationData.getFirstChildAsFormat(HTTP_API_FIREWALL_CONFIGURATION), safeInit));
		this.eventConfiguration		= instantiate(EVENT_CONFIGURATION, () -> new EventConfiguration(configurationData.getAllChildAsFormat(CONFIG_PROPERTY), safeInit));
		
		this.captchaConfiguration  	= instantiate(CAPTCHA_CONFIGURATION, () -> newCaptchaConfiguration(configurationData, safeInit));
		this.apiSecurityConfiguration=instantiate(API_SECURITY_CONFIGURATION, () -> newAPISecurityConfiguration(configurationData));
		
		initConfigProperty(configurationData.getAllChildAsFormat(CONFIG_PROPERTY));
		initJavaInstrumentationConfig(configurationData.getAllChildAsFormat(JAVA_INSTRUMENTATION_CONFIG));
		initAppAutoId(configurationData);
	}
	
	/**
	 * Same as the full app constructor with no HTTP templates, so the gRPC configuration receives
	 * null for them.
	 */
	protected SystemFirewallConfiguration(SystemFirewallConfiguration portalConfig, AgentBroker agentBroker, DataFormat configurationData, boolean safeInit) throws ConfigValidationException, WAFConfigurationException {
		this(portalConfig, agentBroker, configurationData, safeInit, null);
	}
	
	/**
	 * Each lambda asks portalConfig for its matching module, so portalConfig must be non-null.
	 * Without safeInit a null portalConfig throws a NullPointerException out of the constructor;
	 * with safeInit every dependent module is logged and left null instead. Unlike the other
	 * DataFormat constructor, this one also builds RASP and gRPC.
	 */
	protected SystemFirewallConfiguration(SystemFirewallConfiguration portalConfig, AgentBroker agentBroker, DataFormat configurationData, boolean safeInit, Map<String, HttpTemplate> httpTemplates) throws ConfigValidationException, WAFConfigurationException {
		this.agentBroker = agentBroker;
		this.safeInit	 = safeInit;
		
		this.firewallConfiguration	= instantiate(HTTP_FIREWALL_CONFIGURATION, () -> new HttpFirewallConfiguration(portalConfig.getHttpFirewallConfig(), configurationData.getFirstChildAsFormat(HTTP_FIREWALL_CONFIGURATION), safeInit));
		this.zohoAMWConfiguration	= instantiate(AMW_CONFIGURATION, () -> new ZohoAMWConfiguration(portalConfig.getZohoAMWConfiguration(), configurationData.getFirstChildAsFormat(AMW_CONFIGURATION), safeInit));
		this.tipConfiguration		= instantiate(TIP_CONFIGURATION, () -> new TIPConfiguration(portalConfig.getTIPConfiguration(), configurationData.getFirstChildAsFormat(TIP_CONFIGURATION), safeInit));
		this.httpAPIFirewallConfig	= instantiate(HTTP_API_FIREWALL_CONFIGURATION, () -> new HttpAPIFirewallConfiguration(agentBroker, portalConfig.getAPIFirewallConfig(), configurationData.getFirstChildAsFormat(HTTP_API_FIREWALL_CONFIGURATION), safeInit));
		this.raspConfiguration		= instantiate(RASP_CONFIGURATION, () -> newRASPConfiguration(configurationData, safeInit));
		this.eventConfiguration		= instantiate(EVENT_CONFIGURATION, () -> new EventConfiguration(configurationData.getAllChildAsFormat(CONFIG_PROPERTY), safeInit));
		
		this.captchaConfiguration	= instantiate(CAPTCHA_CONFIGURATION, () -> newCaptchaConfiguration(configurationData, safeInit));
		this.apiSecurityConfiguration=instantiate(API_SECURITY_CONFIGURATION, () -> newAPISecurityConfiguration(configurationData));
		this.grpcSecurityConfiguration=instantiate(GRPC_SECURITY_CONFIGURATION, () -> new GrpcSecurityConfiguration(configurationData.getFirstChildAsFormat(GRPC_SECURITY_CONFIGURATION), safeInit, httpTemplates));
		
		initConfigProperty(configurationData.getAllChildAsFormat(CONFIG_PROPERTY));
		initJavaInstrumentationConfig(configurationData.getAllChildAsFormat(JAVA_INSTRUMENTATION_CONFIG));
		initAppAutoId(configurationData);
	}
	
	/**
	 * Builds only the property-driven part, with no configuration tree, so every module field
	 * stays null unless a setter fills it. safeInit is forced to true, so a bad property is logged
	 * rather than thrown, and initConfiguration runs at once because configProperty is already
	 * set.
	 */
	public SystemFirewallConfiguration(AgentBroker agentBroker, long appAutoId, Collection<WAFJavaInstrumentation> javaInstrumentationConfigs, Map<String, WAFConfigProperty> configProperty) throws WAFConfigurationException {
		this.safeInit = true;
		this.agentBroker = agentBroker;
		this.appAutoId = appAutoId;
		this.javaInstrumentationConfigs = javaInstrumentationConfigs;
		this.configProperty = configProperty;
		initConfiguration();
	}
	
	/**
	 * Reads typed properties first and then the upload store; both read configProperty, so it must
	 * be assigned before this call.
	 */
	void initConfiguration() throws WAFConfigurationException {
		initConfigurationContext();
		initFileUploadStore();
	}
	
	/**
	 * An instrumentation failure of any kind is logged and does not block the API firewall load.
	 * httpAPIFirewallConfig is dereferenced directly, so it must be non-null here.
	 */
	void loadConfiguration() throws WAFConfigurationException {
		try {
			loadInstrumentation();
		} catch(Throwable t) {
			LOGGER.log(Level.SEVERE, "Exception occurred while loading instrumentation configuration", t);
		}
		
		this.httpAPIFirewallConfig.loadConfiguration();
	}
	
	/**
	 * After the instrumentation reload, the broker rebuilds its captcha manager and API security
	 * handler from this object, so those parts of the configuration must be set before reloading.
	 */
	void reloadConfiguration() {
		try {
			reloadInstrumentation();
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "Exception occurred while reloading instrumentation configuration", t);
		}
		
		agentBroker.getCaptchaManagerController().reinitCaptchaManager(this);
		agentBroker.reinitAPISecurityHandler(this);
	}
	
	private void initConfigProperty(Collection<DataFormat> configPropertyData) throws WAFConfigurationException {
		// Replaces the whole map, so properties from any earlier map are dropped rather than
		// merged.
		this.configProperty = WAFConfigUtil.loadConfigProperty(configPropertyData, safeInit);
	}
	
	/**
	 * When the instrument is not loaded or the data is not valid, nothing changes and
	 * javaInstrumentationConfigs keeps its previous value, which is null for a new object.
	 * Otherwise a new list is built. Under safeInit an entry that fails to build comes back null
	 * and is skipped, so the list may hold fewer entries than the data.
	 */
	private void initJavaInstrumentationConfig(Collection<DataFormat> appJavaInstrumentationData) {
		if(WAFCommonUtil.isWAFInstrumentLoaded()) {
			if(WAFCommonUtil.isValid(appJavaInstrumentationData)) {
				javaInstrumentationConfigs = new ArrayList<WAFJavaInstrumentation>();
				for(DataFormat instruRO : appJavaInstrumentationData) {
					WAFJavaInstrumentation javaInstrumentation = instantiate(JAVA_INSTRUMENTATION_CONFIG, () -> new WAFJavaInstrumentation(instruRO));
					if(javaInstrumentation != null) {
						javaInstrumentationConfigs.add(javaInstrumentation);
					}
				}
			}
		}
	}
	
	/**
	 * A null tree leaves the id at -1. A value that does not parse becomes -1 through
	 * setLongValue.
	 */
	private void initAppAutoId(DataFormat data) {
		if(data != null) {
			this.appAutoId = setLongValue(data.get("APP_AUTO_ID"));
		}
	}
	
	/**
	 * Each helper looks its key up in configProperty and hands the result to the lambda, which
	 * writes one field. Where a default is given, it is passed to WAFConfigUtil for a missing key;
	 * for example, when live.attack.queue.size is absent the helper is given 200, and
	 * agent.scheduler.poolsize is given 4.
	 */
	protected void initConfigurationContext() {
		
		loadBooleanConfig("instrumentation.enable"						, 				enable 	-> this.isInstrumentationEnabled 			= enable);
		loadBooleanConfig("dependency.evidence.notifier.enable"			, 				enable 	-> this.dependencyEvidenceNotifierEnabled	= enable);
		loadBooleanConfig("package.wafmilestone.discovery.enable"		, Boolean.TRUE, enable 	-> this.packageWAFMilestoneDiscoveryEnabled	= enable);
		loadBooleanConfig("package.cacerts.discovery.enable"			, Boolean.FALSE, enable 	-> this.packageCACertsDiscoveryEnabled		= enable);
		loadBooleanConfig("enable.agent.stats"							, Boolean.FALSE, enable 	-> this.agentStatsEnabled					= enable);
		loadBooleanConfig(ConfigPropertyConstant.RATE_LIMIT_REDIS_METRICS_PUBLISHER_ENABLE, Boolean.FALSE, enable -> this.rateLimitRedisMetricsPublisherEnabled = enable);
		
		loadListConfig("uri.prefix.strip.list"							, ConfigPropertyConstant.URI_PREFIX_STRIP_LIST_DV, values -> this.uriPrefixStripList = values);
		loadBooleanConfig("uri.prefix.strip.wafurl.only"				, Boolean.FALSE, enable 	-> this.uriPrefixStripWAFURLOnly 			= enable);
		loadBooleanConfig("uri.trailing.slash.ignore"					, Boolean.FALSE, enable 	-> this.uriTrailingSlashIgnore 				= enable);
		
		loadIntegerConfig("live.attack.queue.size" 						, ConfigPropertyConstant.LIVE_ATTACK_QUEUE_SIZE_DV, value 	-> this.liveAttackQueueSize					= value);
		loadIntegerConfig("agent.scheduler.poolsize" 					, 4, 			value 	-> this.agentSchedulerPoolSize				= value);
	}

	/**
	 * With no property map, fileUploadStore stays null. A missing file.upload.store, or a value
	 * equal to "temp" in any case (so "TEMP" also counts), selects the WAF temp upload directory.
	 * Any other value is used as the path exactly as given.
	 */
	private void initFileUploadStore() {
		if(configProperty != null) {
			WAFConfigProperty fileUploadStoreConfig = configProperty.get("file.upload.store");
			if (fileUploadStoreConfig == null || fileUploadStoreConfig.getValue().equalsIgnoreCase("temp")) {
				this.fileUploadStore = CoreFileUtil.getWAFFileUploadTempDirectory().getPath();
			} else {
				this.fileUploadStore = fileUploadStoreConfig.getValue();
			}
		}
	}

	/**
	 * Loads only when instrumentation is enabled and the WAF instrument is present. A null entry
	 * collection is skipped without a log line.
	 */
	protected void loadInstrumentation() throws WAFConfigurationException {
		if (isInstrumentationEnabled()) {
			if(WAFCommonUtil.isWAFInstrumentLoaded()) {
				Collection<WAFJavaInstrumentation> javaInstrumentations = this.javaInstrumentationConfigs;
				if(javaInstrumentations != null) {
					WAFInstrumentUtil.loadJavaInstrumentationConfig(javaInstrumentations);
					LOGGER.log(Level.INFO, "Instrument configuration is loaded");
				}
			} else {
				LOGGER.log(Level.INFO, "Instrument configuration is not loaded as waf instrument not loaded");
			}
		}
	}
	
	/**
	 * The checks run in the opposite order from loadInstrumentation. When the instrument is
	 * present but instrumentation is disabled, all existing instrumentation is cleared, so turning
	 * the flag off at runtime removes entries loaded earlier.
	 */
	protected void reloadInstrumentation() throws WAFConfigurationException {
		if (WAFCommonUtil.isWAFInstrumentLoaded()) {
			if (isInstrumentationEnabled()) {
				Collection<WAFJavaInstrumentation> javaInstrumentations = this.javaInstrumentationConfigs;

				if (javaInstrumentations != null) {
					WAFInstrumentUtil.reloadJavaInstrumentationConfig(javaInstrumentations);
					LOGGER.log(Level.INFO, "Instrument configuration is reloaded");
				}
			} else {
				WAFInstrumentUtil.clearAllInstrumentation();
				LOGGER.log(Level.INFO, "Instrument configuration is cleared as instrumentation is disabled");
			}
		} else {
			LOGGER.log(Level.INFO, "Instrument configuration is not reloaded as waf instrument not loaded");
		}
	}
	
	/**
	 * Stores the value even when it is null or proxying is disabled; the log line is written only
	 * for an enabled config that has a server list.
	 */
	public void setProxyConfig(ProxyConfig config) {
		this.proxyConfig = config;
		if(config != null && config.isProxyEnabled() && config.getProxyServerList() != null) {
			LOGGER.log(Level.INFO, "HTTP Proxy configuration updated. Proxy count: {0}", config.getProxyServerList().size());
		}
	}
	
	public List<String> getURIPrefixStripList() {
		return this.uriPrefixStripList;
	}
	
	public boolean isURIPrefixStripWAFURLOnly() {
		return this.uriPrefixStripWAFURLOnly;
	}
	
	public boolean isURITrailingSlashIgnore() {
		return this.uriTrailingSlashIgnore;
	}
	
	/**
	 * Three outcomes: no RASP node gives null; safeInit keeps the raw node and gives null;
	 * otherwise the node is checked against the RASP schema and built. Any exception during that
	 * step is wrapped in a WAFConfigurationException carrying the RASP error code.
	 */
	private RASPConfiguration newRASPConfiguration(DataFormat configurationData, boolean safeInit) throws WAFConfigurationException {	
		DataFormat<?> raspConfigData = configurationData.getFirstChildAsFormat(RASP_CONFIGURATION);
		if(raspConfigData == null) {
			return null;
		}
		if(safeInit) {
			// Defer RASP initialization; keep the raw data for later
			this.remoteRASPConfigData = raspConfigData;
			return null;
		}
		try {
			return new RASPConfiguration(ConfigData.from(raspConfigData, RASPConfigurationSchema.CONFIG_SCHEMA));
		} catch (Exception e) {
			throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.RASP_CONFIGURATION_INITIALIZATION_FAILED, e);
		}		
	}
	
	/**
	 * Follows the same three outcomes as newRASPConfiguration. Failures are wrapped with the
	 * captcha error code.
	 */
	private CaptchaConfiguration newCaptchaConfiguration(DataFormat configurationData, boolean safeInit) throws WAFConfigurationException {	
		DataFormat<?> captchaConfigData = configurationData.getFirstChildAsFormat(CAPTCHA_CONFIGURATION);
		if(captchaConfigData == null) {
			return null;
		}
		if(safeInit) {
			// Defer Captcha initialization; keep the raw data for later
			this.remoteCaptchaConfigData = captchaConfigData;
			return null;
		}
		try {
			return new CaptchaConfiguration(ConfigData.from(captchaConfigData, CaptchaConfigurationSchema.CONFIG_SCHEMA));
		} catch (Exception e) {
			throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.CAPTCHA_INITIALIZATION_FAILED, e);
		}		
	}

	/**
	 * Unlike RASP and captcha, this is never deferred: even under safeInit it is built at once. A
	 * failure is then logged by instantiate, which returns null.
	 */
	private APISecurityConfiguration newAPISecurityConfiguration(DataFormat configurationData) throws WAFConfigurationException {	
		DataFormat<?> apiSecurityConfigData = configurationData.getFirstChildAsFormat(API_SECURITY_CONFIGURATION);
		if(apiSecurityConfigData == null) {
			return null;
		}
		try {
			return new APISecurityConfiguration(ConfigData.from(apiSecurityConfigData, APISecurityConfigurationSchema.CONFIG_SCHEMA));
		} catch (Exception e) {
			throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.API_SECURITY_CONFIGURATION_INITIALIZATION_FAILED, e);
		}		
	}

	protected void setAppAutoId(long appAutoId) {this.appAutoId = appAutoId;}	

	protected void setFirewallConfiguration(HttpFirewallConfiguration firewallConfiguration) {this.firewallConfiguration = firewallConfiguration;}

	public void setAMWConfiguration(ZohoAMWConfiguration amwConfiguration) {this.zohoAMWConfiguration	= amwConfiguration;}
	
	public void setTIPConfiguration(TIPConfiguration tipConfiguration) {this.tipConfiguration = tipConfiguration;}
	
	public void setAPIFirewallConfiguration(HttpAPIFirewallConfiguration httpAPIFirewallConfig) {this.httpAPIFirewallConfig = httpAPIFirewallConfig;}

	protected void setRASPConfiguration(RASPConfiguration raspConfiguration) {this.raspConfiguration = raspConfiguration;}

	public void setEventConfiguration(EventConfiguration eventConfiguration) {this.eventConfiguration = eventConfiguration;}
	
	public void setAPISecurityConfiguration(APISecurityConfiguration apiSecurityConfiguration) {this.apiSecurityConfiguration = apiSecurityConfiguration;}
	
	public void setCaptchaConfiguration(CaptchaConfiguration captchaConfiguration) {this.captchaConfiguration = captchaConfiguration;}

	/**
	 * This is the only synchronized accessor; the getter and the load and reload methods read the
	 * field without the lock, copying it to a local first.
	 */
	synchronized void setInstrumentationConfig(Collection<WAFJavaInstrumentation> javaInstrumentations) {this.javaInstrumentationConfigs = javaInstrumentations;}

	public void setConfigProperty(Map<String, WAFConfigProperty> configProperty) {this.configProperty = configProperty;}
	
	Map<String, WAFConfigProperty> getConfigProperty() {return this.configProperty;}
	
	/**
	 * Reads the field once into a local so the check and the return use the same object. Returns
	 * null when there is no proxy config or proxying is disabled; the returned list may itself be
	 * null.
	 */
	public List<WAFProxyServer> getHttpProxyServerList() {
		ProxyConfig config = this.proxyConfig;
		return config != null && config.isProxyEnabled() ? config.getProxyServerList() : null;
	}
	
	public ProxyConfig getProxyConfig() {return this.proxyConfig;}
	
	public Collection<WAFJavaInstrumentation> getJavaInstrumentationConfigs() {return this.javaInstrumentationConfigs;}

	public Map<String, WAFConfigProperty> getSystemFirewallConfigProperty() {return this.configProperty;}
	
	public HttpFirewallConfiguration getHttpFirewallConfig() {return this.firewallConfiguration;}
	
	public ZohoAMWConfiguration getZohoAMWConfiguration() {return this.zohoAMWConfiguration;}
	
	public TIPConfiguration getTIPConfiguration() {return this.tipConfiguration;}

	public RASPConfiguration getRASPConfiguration() {return this.raspConfiguration;}
	
	public HttpAPIFirewallConfiguration getAPIFirewallConfig() {return this.httpAPIFirewallConfig;}
	
	public EventConfiguration getEventConfiguration() {return this.eventConfiguration;}
	
	public APISecurityConfiguration getAPISecurityConfiguration() {return this.apiSecurityConfiguration;}

	public CaptchaConfiguration getCaptchaConfiguration() {return this.captchaConfiguration;}

	public DataFormat<?> getRemoteRASPConfigData() {return this.remoteRASPConfigData;}
	
    public DataFormat<?> getRemoteCaptchaConfigData() {return this.remoteCaptchaConfigData;}
    
	public boolean isPackageWAFMilestoneDiscoveryEnabled() {return this.packageWAFMilestoneDiscoveryEnabled;}

	public boolean isPackageCACertsDiscoveryEnabled() {return this.packageCACertsDiscoveryEnabled;}
	
	boolean isInstrumentationEnabled() {return this.isInstrumentationEnabled;}
	
	public boolean isAgentStatsEnabled() {return this.agentStatsEnabled;}

	/**
	 * These three delegates require eventConfiguration to be non-null, which a failed event module
	 * under safeInit, or the property-only constructor, does not ensure.
	 */
	public boolean isEventQueueEnabled() {return this.eventConfiguration.isEventQueueEnabled();}

	public int getEventQueueSize() {return this.eventConfiguration.getEventQueueSize();}
	
	public List<WAFOrgEventTransferAPI> getEventQueueTransferAPIs() {return this.eventConfiguration.getEventQueueTransferAPIs();}
	
	public int getLiveAttackQueueSize() {return this.liveAttackQueueSize;}

	public int getAgentSchedulerPoolSize() {return this.agentSchedulerPoolSize;}
	
	public boolean isDependencyEvidenceNotifierEnabled() {return this.dependencyEvidenceNotifierEnabled;}
	public boolean isRateLimitRedisMetricsPublisherEnabled() {return this.rateLimitRedisMetricsPublisherEnabled;}
	
	public long getAppAutoId() {return this.appAutoId;}


    /**
     * This overload passes no default, so what a missing key produces is up to WAFConfigUtil.
     */
    private void loadBooleanConfig(String configName, Consumer<Boolean> consumer) {
        loadSafely(configName, () -> WAFConfigUtil.setBooleanConfig(configProperty, configName, consumer)); 
    }
    
    private void loadBooleanConfig(String configName, Boolean defaultValue, Consumer<Boolean> consumer) {
        loadSafely(configName, () -> WAFConfigUtil.setBooleanConfig(configProperty, configName, defaultValue, consumer)); 
    }

    private void loadIntegerConfig(String configName, Integer defaultValue, Consumer<Integer> consumer) {
        loadSafely(configName, () -> WAFConfigUtil.setIntegerConfig(configProperty, configName, defaultValue, consumer)); 
    }

    private void loadListConfig(String configName, List<String> defaultValue, Consumer<List<String>> consumer) {
        loadSafely(configName, () -> WAFConfigUtil.setListConfig(configProperty, configName, defaultValue, consumer)); 
    }
    
    /**
     * Under safeInit any Throwable is caught and logged with the property name, so later
     * properties still load. Otherwise exceptions propagate, and since Runnable declares none they
     * can only be unchecked ones.
     */
    private void loadSafely(String configName, Runnable loader) {
    	 if(safeInit) {
    		 try {
    			 loader.run();
    		 } catch(Throwable th) {
    			 LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Configuration property initialization failed. Config Name: " + configName), th); // No I18N 
    		 }
    	 } else {
    		 loader.run();
    	 }
    }

    /**
     * Without safeInit, the supplier's checked exception type X reaches the constructor unchanged.
     * With safeInit, any Throwable, errors included, is logged with the module name and null is
     * returned, so the matching getter later returns null.
     */
    private <R extends Object, X extends Throwable> R instantiate(String moduleName, CheckedSupplier<R, X> supplier) throws X {
        if (! safeInit) {
            return supplier.get();
        }
        try {
            return supplier.get();
        } catch (Throwable th) {
        	LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Unable to load module: " + moduleName), th); // No I18N
            return null;	
        }
    }	
	
	/**
	 * Only a NumberFormatException is turned into -1. Any other exception thrown by toLong
	 * propagates to initAppAutoId and on to the constructor.
	 */
	private long setLongValue(Object obj) {
		try {
			return WAFCommonUtil.toLong(obj);
		} catch (NumberFormatException nfe) {
			LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Invalid APP AUTO ID"), nfe); //No I18N
		}
		return -1;
	}

	/**
	 * Only the constructor that takes portalConfig builds a gRPC configuration itself; for objects
	 * made any other way this setter is the only way to set one.
	 */
	public void setGRPCConfiugration(GrpcSecurityConfiguration grpcSecurityConfiguration) {
		this.grpcSecurityConfiguration = grpcSecurityConfiguration;
	}
	
	public GrpcSecurityConfiguration getGRPCConfiguration() {
		return grpcSecurityConfiguration;
	}
}
