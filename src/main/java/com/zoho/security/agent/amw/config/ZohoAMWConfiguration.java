/*
 * The anti-malware (AMW) module's configuration. From the agent configuration it holds the AMW
 * property map (AMW_CONFIGURATION.CONFIGURATION), of which antivirus.server ("host:port" of the
 * ClamAV daemon) is read. A server-specific configuration is built with (host, port) and carries the
 * scan settings the filter copies from its local configuration: connect and read timeouts, the
 * malware-instrumentation switch, what to do when a scan fails and the content types excluded from
 * that action, and finally the client provider that scans uploads.
 */
package com.zoho.security.agent.amw.config;

import com.zoho.security.agent.config.WAFConfigProperty;
import com.zoho.security.agent.config.WAFConfigUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.amw.AntiMalwareClientProvider;
import com.zoho.security.util.constant.ConfigPropertyConstant;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ZohoAMWConfiguration {

	public static final String CONFIG_PROPERTY = "CONFIGURATION";

	/**
	 * What an upload gets when it cannot be scanned (server down, timeout).
	 */
	public enum AMW_FAILURE_ACTION {
		ALLOW, BLOCK
	}

	public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5000;
	public static final int DEFAULT_READ_TIMEOUT_MILLIS = 30000;

	private Map<String, WAFConfigProperty> configProperty = null;
	private String avServer = null;

	private String host;
	private int port = -1;
	private int connectionTimeOut = DEFAULT_CONNECTION_TIMEOUT_MILLIS;
	private int readTimeOut = DEFAULT_READ_TIMEOUT_MILLIS;
	private boolean zohoMalwareInstrumentation = false;
	private AMW_FAILURE_ACTION amwFailureAction = AMW_FAILURE_ACTION.ALLOW;
	private Collection<String> amwFailureActionExclusion = Collections.emptyList();
	private volatile AntiMalwareClientProvider amwClient;

	public ZohoAMWConfiguration() {
	}

	public ZohoAMWConfiguration(DataFormat data, boolean safeInit) throws WAFConfigurationException {
		this(null, data, safeInit);
	}

	/**
	 * The portal configuration is accepted for symmetry with the other modules; the DAO merges the
	 * portal and app property maps itself. With null data the property map stays null.
	 */
	public ZohoAMWConfiguration(ZohoAMWConfiguration portalConfig, DataFormat data, boolean safeInit) throws WAFConfigurationException {
		if (data != null) {
			this.configProperty = WAFConfigUtil.loadConfigProperty(data.getAllChildAsFormat(CONFIG_PROPERTY), safeInit);
		}
		initConfiguration();
	}

	/**
	 * Holds the (merged) property map and reads it at once.
	 */
	public ZohoAMWConfiguration(Map<String, WAFConfigProperty> configProperty) throws WAFConfigurationException {
		this.configProperty = configProperty;
		initConfiguration();
	}

	/**
	 * The configuration of one ClamAV server, with the default scan settings.
	 */
	public ZohoAMWConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
		this.avServer = host + ":" + port;
	}

	private void initConfiguration() {
		WAFConfigUtil.setStringConfig(configProperty, ConfigPropertyConstant.AV_SERVER, value -> this.avServer = value.trim());
	}

	/**
	 * @return antivirus.server as configured ("host:port"), or null when it is not set
	 */
	public String getAVServer() {
		return avServer;
	}

	public Map<String, WAFConfigProperty> getConfigProperty() {
		return configProperty;
	}

	/**
	 * Only stores the map; it is read by the Map constructor.
	 */
	public void setConfigProperty(Map<String, WAFConfigProperty> configProperty) {
		this.configProperty = configProperty;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(int connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public boolean isZohoMalwareInstrumentationEnabled() {
		return zohoMalwareInstrumentation;
	}

	public void setZohoMalwareInstrumentation(boolean zohoMalwareInstrumentation) {
		this.zohoMalwareInstrumentation = zohoMalwareInstrumentation;
	}

	public AMW_FAILURE_ACTION getAMWFailureAction() {
		return amwFailureAction;
	}

	public void setAMWFailureAction(AMW_FAILURE_ACTION amwFailureAction) {
		this.amwFailureAction = amwFailureAction == null ? AMW_FAILURE_ACTION.ALLOW : amwFailureAction;
	}

	public Collection<String> getAMWFailureActionExclusion() {
		return amwFailureActionExclusion;
	}

	public void setAMWFailureActionExclusion(Collection<String> amwFailureActionExclusion) {
		this.amwFailureActionExclusion = amwFailureActionExclusion == null ? Collections.emptyList() : amwFailureActionExclusion;
	}

	/**
	 * @return the provider of scan clients, or null when no server is configured
	 */
	public AntiMalwareClientProvider getAMWClient() {
		return amwClient;
	}

	public void setAMWClient(AntiMalwareClientProvider amwClient) {
		this.amwClient = amwClient;
	}
}
