/*
 * Entry point of the captcha module: issues challenges for challenge profiles, looks them up by
 * token and answers the agent's captcha URLs (/zwaf/captcha/...). Serving challenges belongs to the
 * captcha work that is still to come, so a manager cannot be created yet: the constructor checks
 * its inputs and then refuses with CAPTCHA_CHALLENGES_NOT_AVAILABLE, which leaves the broker
 * without a captcha manager (the agent's "captcha not initialized" path). The request methods are
 * therefore never reached.
 */
package com.zoho.security.captcha;

import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.core.type.def.HttpResponseDefinition;

public class CaptchaManager {

	/**
	 * @throws CaptchaException INVALID_CAPTCHA_CONFIGURATION without a store or configuration,
	 *         otherwise CAPTCHA_CHALLENGES_NOT_AVAILABLE
	 */
	public CaptchaManager(CaptchaStore captchaStore, CaptchaConfiguration captchaConfiguration) throws CaptchaException {
		if (captchaStore == null || captchaConfiguration == null) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_CONFIGURATION);
		}
		throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGES_NOT_AVAILABLE);
	}

	public String generateCaptchaChallenge(String challengeProfileName) throws CaptchaException {
		throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGES_NOT_AVAILABLE);
	}

	public CaptchaChallenge getCaptchaChallenge(String captchaToken) throws CaptchaException {
		throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGES_NOT_AVAILABLE);
	}

	public void processCaptchaTask(HttpAPIDefinition request, HttpResponseDefinition response) throws CaptchaException {
		throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGES_NOT_AVAILABLE);
	}

	public void generatePurposeCaptchaChallenge(HttpAPIDefinition request, HttpResponseDefinition response) throws CaptchaException {
		throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGES_NOT_AVAILABLE);
	}

	public void reportCaptchaChallenge(HttpAPIDefinition request, HttpResponseDefinition response) throws CaptchaException {
		throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGES_NOT_AVAILABLE);
	}
}
