/*
 * Holds the TIP Agent's configuration properties, reads the enable flag, the two opt-in flags and
 * the threshold JSON from them, and pushes the derived thresholds and requirement to TIPAgent.
 * Properties must be loaded first, then initConfiguration must run, and only then applyToTIPAgent.
 * The DataFormat constructors load the properties but do not read them, so until initConfiguration
 * runs the flags stay false and the thresholds stay at the defaults. The Map constructor does both
 * steps.
 */
package com.zoho.security.tip.config;

import com.zoho.security.agent.config.WAFConfigProperty;
import com.zoho.security.agent.config.WAFConfigUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.tip.TIPAgentRequirement;
import com.zoho.security.tip.ThreatIntelCategory;
import com.zoho.security.tip.ThresholdConfiguration;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class TIPConfiguration
{
	public static final String CONFIG_PROPERTY = "CONFIGURATION";
	
	private static final int CATEGORY_INTERVAL_MINUTES = 60;
	
	private TIPConfiguration portalConfig = null;
	
	private Map<String, WAFConfigProperty> configProperty = null;
	
	// Context's properties.
	private boolean tipEnabled;
	private boolean nonOEMIntOptedIn;
	private boolean oemIntOptedIn;
	
	/**
	 * Starts at the built-in thresholds, so applyToTIPAgent before initConfiguration still passes
	 * a usable configuration.
	 */
	private ThresholdConfiguration thresholdConfiguration = ThresholdConfiguration.defaults();
	
	/**
	 * Only forwarded to WAFConfigUtil.loadConfigProperty when properties are read from DataFormat.
	 */
	private boolean safeInit;

	public TIPConfiguration()
	{
	}

	public TIPConfiguration(DataFormat data, boolean safeInit) throws WAFConfigurationException
	{
		this(null, data, safeInit);
	}

	public TIPConfiguration(TIPConfiguration portalConfiguration, DataFormat data, boolean safeInit) throws WAFConfigurationException
	{
		this.safeInit = safeInit;
		this.portalConfig = portalConfiguration;
	
		// With null data, configProperty stays null until setConfigProperty is called.
		if(data != null)
		{
			initConfigProperty(data.getAllChildAsFormat(CONFIG_PROPERTY));
		}
	}

	/**
	 * Loads and reads the properties in one step; any WAFConfigurationException from reading them
	 * propagates to the caller.
	 */
	public TIPConfiguration(Map<String, WAFConfigProperty> configProperty) throws WAFConfigurationException
	{
		this.configProperty = configProperty;
		initConfiguration();
	}

	private void initConfigProperty(Collection<DataFormat> configPropertyData) throws WAFConfigurationException
	{
		this.configProperty = WAFConfigUtil.loadConfigProperty(configPropertyData, safeInit);
	}

	public void initConfiguration() throws WAFConfigurationException
	{
		initConfigurationContext();
	}

	private void initConfigurationContext() throws WAFConfigurationException
	{
		// Each setter writes its field through a callback; calling initConfiguration again after
		// setConfigProperty reads the flags again.
		WAFConfigUtil.setBooleanConfig(configProperty,
												"tip.agent.enable",
												enable -> this.tipEnabled = enable);
		WAFConfigUtil.setBooleanConfig(configProperty,
												"tip.agent.non.oem.int.enable",
												optIn -> this.nonOEMIntOptedIn = optIn);
		WAFConfigUtil.setBooleanConfig(configProperty,
												"tip.agent.oem.int.enable",
												optIn -> this.oemIntOptedIn = optIn);
		// fromJson turns a malformed value into the defaults instead of throwing, so a bad
		// threshold property cannot fail the rest of the initialization.
		WAFConfigUtil.setStringConfig(configProperty,
												"tip.source.threshold.config",
												json -> this.thresholdConfiguration = ThresholdConfiguration.fromJson(json));
	}

	/**
	 * Applies the thresholds and, when the TIP Agent is enabled, the requirement
	 * built from the opted in categories to the TIP Agent.
	 */
	public void applyToTIPAgent() {
		// Thresholds are always applied; the requirement is empty when the agent is disabled.
		TIPAgent.apply(thresholdConfiguration, requirement());
	}

	private Optional<TIPAgentRequirement> requirement() {

		if (!tipEnabled) {
			return Optional.empty();
		}

		// ZOHO_INT with a 60 minute interval is always part of an enabled requirement; e.g. with
		// only the Non OEM opt-in set, the categories are ZOHO_INT and NON_OEM_INT.
		TIPAgentRequirement.Builder waf = TIPAgentRequirement.builder()
			.category(ThreatIntelCategory.ZOHO_INT)
			.categoryIntervalMinutes(CATEGORY_INTERVAL_MINUTES);

		// The Non OEM and OEM Integrated Intelligence categories are added only when opted in.
		if (nonOEMIntOptedIn) {
			waf.category(ThreatIntelCategory.NON_OEM_INT);
		}
		if (oemIntOptedIn) {
			waf.category(ThreatIntelCategory.OEM_INT);
		}
		return Optional.of(waf.build());
	}

	/**
	 * Does not read the new map; call initConfiguration afterwards to apply it.
	 */
	public void setConfigProperty(Map<String, WAFConfigProperty> configProperty) 
	{
		this.configProperty = configProperty;
	}
	
	/**
	 * Returns the held map itself, so changes made through it are seen by a later
	 * initConfiguration.
	 */
	public Map<String, WAFConfigProperty> getConfigProperty()
	{
		return this.configProperty;
	}
}
