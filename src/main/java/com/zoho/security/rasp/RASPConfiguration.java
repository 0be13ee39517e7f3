/*
 * The RASP module's configuration as validated against RASPConfigurationSchema. It keeps the
 * validated data so that the master configuration can lay remote RASP configuration over it
 * (RemoteConfigData.from) and build a new RASPConfiguration from the result.
 */
package com.zoho.security.rasp;

import com.zoho.security.config.ConfigData;

import java.util.Objects;

public class RASPConfiguration {

	private final ConfigData configData;

	public RASPConfiguration(ConfigData configData) {
		this.configData = Objects.requireNonNull(configData, "RASP configuration data");
	}

	public ConfigData getConfigData() {
		return configData;
	}
}
