/*
 * Properties of the captcha module, given as NAME/VALUE entries of the CAPTCHA_CONFIGURATION
 * node's CONFIGURATION list: the challenge token encryption key (also read from the runtime
 * configuration, where the agent broker watches it: a change rebuilds the captcha manager) and
 * the number of prepared challenges the pool keeps per profile.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

public final class CaptchaConfigPropertySchema {

	private CaptchaConfigPropertySchema() {
	}

	public static final ConfigSchema SCHEMA = new ConfigSchema();

	/** Key of the secret that encrypts captcha challenge tokens. */
	public static final ConfigAttributeSchema<String> CHALLENGE_TOKEN_ENCRYPTION_KEY = SCHEMA.defineString("zoho.security.captcha.challenge.token.encryption.key");

	/** Prepared (not yet issued) challenges kept per profile; 0 draws every challenge on request. */
	public static final ConfigAttributeSchema<Integer> POOL_SIZE = SCHEMA.defineInt("zoho.security.captcha.pool.size", 10,
			ConfigAttributeConstraint.Range.between(0, 1000));
}
