/*
 * The captcha module's configuration as validated against CaptchaConfigurationSchema. It keeps the
 * validated data so that the master configuration can lay remote captcha configuration over it
 * (RemoteConfigData.from) and build a new CaptchaConfiguration from the result. From that data it
 * reads the challenge profiles by name (a "default" profile with the schema's defaults is there
 * unless the configuration names its own) and the module's NAME/VALUE properties, validated against
 * CaptchaConfigPropertySchema.
 */
package com.zoho.security.captcha;

import com.zoho.security.captcha.config.CaptchaConfigPropertySchema;
import com.zoho.security.captcha.config.CaptchaConfigurationSchema;
import com.zoho.security.captcha.constants.CaptchaConstants;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CaptchaConfiguration {

	private final ConfigData configData;

	private final Map<String, ChallengeProfile> challengeProfiles;

	private final ConfigData properties;

	/**
	 * @throws CaptchaException INVALID_CAPTCHA_CONFIGURATION when a profile or a property is invalid
	 */
	public CaptchaConfiguration(ConfigData configData) throws CaptchaException {
		this.configData = Objects.requireNonNull(configData, "captcha configuration data");
		try {
			Map<String, ChallengeProfile> profiles = new LinkedHashMap<>();
			// The schema's defaults make up the default profile.
			profiles.put(CaptchaConstants.DEFAULT_PROFILE_NAME, newProfile(CaptchaConstants.DEFAULT_PROFILE_NAME,
					ConfigData.from(null, CaptchaConfigurationSchema.PROFILE_SCHEMA)));
			Map<String, ChallengeProfile> configured = configData.get(CaptchaConfigurationSchema.CHALLENGE_PROFILE, CaptchaConfiguration::newProfile);
			profiles.putAll(configured);
			this.challengeProfiles = Collections.unmodifiableMap(profiles);

			DataFormat<?> propertyData = FormatFactory.MAP.newInstance();
			Map<String, String> values = configData.get(CaptchaConfigurationSchema.CONFIGURATION,
					(String name, ConfigData property) -> property.get(CaptchaConfigurationSchema.PROPERTY_VALUE));
			for (Map.Entry<String, String> value : values.entrySet()) {
				propertyData.put(value.getKey(), value.getValue());
			}
			this.properties = ConfigData.from(propertyData, CaptchaConfigPropertySchema.SCHEMA);
		} catch (Exception e) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_CONFIGURATION, e);
		}
	}

	private static ChallengeProfile newProfile(String name, ConfigData profile) {
		return new ChallengeProfile(name, profile.get(CaptchaConfigurationSchema.PROFILE_TEXT_LENGTH), profile.get(CaptchaConfigurationSchema.PROFILE_EXPIRY_SECONDS));
	}

	public ConfigData getConfigData() {
		return configData;
	}

	/**
	 * @return the profile of that name, or null when the configuration has none
	 */
	ChallengeProfile getChallengeProfile(String name) {
		return name == null ? null : challengeProfiles.get(name);
	}

	Map<String, ChallengeProfile> getChallengeProfiles() {
		return challengeProfiles;
	}

	/**
	 * @return the configured (or default) value of a captcha property
	 */
	<T> T getProperty(ConfigAttributeSchema<T> property) {
		return properties.get(property);
	}

	/**
	 * A kind of challenge: how many characters its text has and how long it may be answered.
	 */
	static final class ChallengeProfile {

		private final String name;
		private final int textLength;
		private final int expirySeconds;

		ChallengeProfile(String name, int textLength, int expirySeconds) {
			this.name = name;
			this.textLength = textLength;
			this.expirySeconds = expirySeconds;
		}

		String getName() {
			return name;
		}

		int getTextLength() {
			return textLength;
		}

		int getExpirySeconds() {
			return expirySeconds;
		}
	}
}
