/*
 * The captcha module's configuration as validated against CaptchaConfigurationSchema. It keeps the
 * validated data so that the master configuration can lay remote captcha configuration over it
 * (RemoteConfigData.from) and build a new CaptchaConfiguration from the result.
 */
package com.zoho.security.captcha;

import com.zoho.security.config.ConfigData;

import java.util.Objects;

public class CaptchaConfiguration {

	private final ConfigData configData;

	public CaptchaConfiguration(ConfigData configData) {
		this.configData = Objects.requireNonNull(configData, "captcha configuration data");
	}

	public ConfigData getConfigData() {
		return configData;
	}
}
