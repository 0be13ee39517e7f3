/*
 * Runtime configuration keys of the captcha module that the agent broker watches: a change of the
 * challenge token encryption key rebuilds the captcha manager.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

public final class CaptchaConfigPropertySchema {

	private CaptchaConfigPropertySchema() {
	}

	public static final ConfigSchema SCHEMA = new ConfigSchema();

	/** Key of the secret that encrypts captcha challenge tokens. */
	public static final ConfigAttributeSchema<String> CHALLENGE_TOKEN_ENCRYPTION_KEY = SCHEMA.defineString("zoho.security.captcha.challenge.token.encryption.key");
}
