/*
 * Settings of the agent's event queue, read from the CONFIGURATION properties: whether events are
 * queued at all (event.queue.enable, default true), how many may wait (event.queue.size, default
 * 2000) and the transfer APIs that receive them (event.queue.transfer.apis, comma separated names
 * registered in WAFOrgEventTransferAPIRegistry, default JavaLogs). Transfer APIs are the
 * application's own integration, so when the build configuration names them its choice is kept
 * over a remote one. Until properties are read the defaults apply.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPIRegistry;
import com.zoho.security.util.constant.ConfigPropertyConstant;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventConfiguration {

	private static final Logger LOGGER = Logger.getLogger(EventConfiguration.class.getName());

	private Map<String, WAFConfigProperty> configProperty;

	private boolean eventQueueEnabled = ConfigPropertyConstant.EVENT_QUEUE_ENABLE_DV;
	private int eventQueueSize = ConfigPropertyConstant.EVENT_QUEUE_SIZE_DV;
	private List<WAFOrgEventTransferAPI> eventQueueTransferAPIs = ConfigPropertyConstant.EVENT_QUEUE_TRANSFER_APIS_DV;

	public EventConfiguration() {
	}

	@SuppressWarnings("rawtypes")
	public EventConfiguration(Collection<DataFormat> configurationList, boolean safeInit) throws WAFConfigurationException {
		this.configProperty = WAFConfigUtil.loadConfigProperty(configurationList, safeInit);
		initConfiguration(configProperty);
	}

	/**
	 * @param configProperty      merged build and remote properties
	 * @param buildConfigProperty build properties alone, or null
	 */
	public EventConfiguration(Map<String, WAFConfigProperty> configProperty, Map<String, WAFConfigProperty> buildConfigProperty) throws WAFConfigurationException {
		this.configProperty = configProperty;
		initConfiguration(configProperty);
		if (buildConfigProperty != null && buildConfigProperty.containsKey(ConfigPropertyConstant.EVENT_QUEUE_TRANSFER_APIS)) {
			WAFConfigUtil.setListConfig(buildConfigProperty, ConfigPropertyConstant.EVENT_QUEUE_TRANSFER_APIS, null, names -> this.eventQueueTransferAPIs = toTransferAPIs(names));
		}
	}

	private void initConfiguration(Map<String, WAFConfigProperty> properties) {
		WAFConfigUtil.setBooleanConfig(properties, ConfigPropertyConstant.EVENT_QUEUE_ENABLE, ConfigPropertyConstant.EVENT_QUEUE_ENABLE_DV, enable -> this.eventQueueEnabled = enable);
		WAFConfigUtil.setIntegerConfig(properties, ConfigPropertyConstant.EVENT_QUEUE_SIZE, ConfigPropertyConstant.EVENT_QUEUE_SIZE_DV, size -> this.eventQueueSize = size > 0 ? size : ConfigPropertyConstant.EVENT_QUEUE_SIZE_DV);
		WAFConfigUtil.setListConfig(properties, ConfigPropertyConstant.EVENT_QUEUE_TRANSFER_APIS, null, names -> this.eventQueueTransferAPIs = toTransferAPIs(names));
	}

	/**
	 * Unknown names are logged and skipped; no known name at all falls back to the default.
	 */
	private static List<WAFOrgEventTransferAPI> toTransferAPIs(List<String> names) {
		List<WAFOrgEventTransferAPI> transferAPIs = new ArrayList<>();
		if (names != null) {
			for (String name : names) {
				WAFOrgEventTransferAPI transferAPI = WAFOrgEventTransferAPIRegistry.getOrgEventTransferAPI(name);
				if (transferAPI != null) {
					transferAPIs.add(transferAPI);
				} else {
					LOGGER.log(Level.WARNING, "Unknown event transfer API {0} is ignored", name);
				}
			}
		}
		return transferAPIs.isEmpty() ? ConfigPropertyConstant.EVENT_QUEUE_TRANSFER_APIS_DV : transferAPIs;
	}

	public Map<String, WAFConfigProperty> getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(Map<String, WAFConfigProperty> configProperty) {
		this.configProperty = configProperty;
	}

	public boolean isEventQueueEnabled() {
		return eventQueueEnabled;
	}

	public int getEventQueueSize() {
		return eventQueueSize;
	}

	public List<WAFOrgEventTransferAPI> getEventQueueTransferAPIs() {
		return eventQueueTransferAPIs;
	}
}
