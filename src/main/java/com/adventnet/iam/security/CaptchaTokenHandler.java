/*
 * Static helpers turn captcha generation and verification into plain results. The caller passes
 * the CaptchaManager on every call, and the class keeps no state apart from its logger. A missing
 * manager and any CaptchaException are logged and reduced to null from generateToken or false from
 * verifyToken. Callers therefore never see the exception, and they cannot tell a failure apart
 * from a missing manager.
 */
package com.adventnet.iam.security;

import com.zoho.security.captcha.CaptchaChallenge;
import com.zoho.security.captcha.CaptchaManager;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.util.WAFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gateway to the captcha subsystem.
 * 
 * <p>Generates and verifies captcha challenge tokens through {@link CaptchaManager}
 * and {@link CaptchaChallenge}; every captcha outcome is reduced to a plain value here.</p>
 */
public class CaptchaTokenHandler {

	/**
	 * Not instantiable; both operations are static.
	 */
	private CaptchaTokenHandler() {}

	private static final Logger LOGGER = Logger.getLogger(CaptchaTokenHandler.class.getName());

	/**
	 * Generates a captcha challenge for the given profile.
	 *
	 * @param challengeProfileName captcha challenge profile
	 * @param captchaManager       the captcha manager
	 * @return the challenge token, or {@code null} on any failure
	 */
	static String generateToken(String challengeProfileName, CaptchaManager captchaManager) {
		// A null manager yields the same null as a generation failure.
		if (captchaManager == null) {
			LOGGER.log(Level.SEVERE, "CaptchaManager is not initialized. Cannot generate captcha challenge token.");
			return null;
		}
		try {
			return captchaManager.generateCaptchaChallenge(challengeProfileName);
		} catch (CaptchaException e) {
			LOGGER.log(Level.SEVERE, "Failed to generate captcha challenge token for profile ''{0}''. Error: {1}",
					new Object[]{challengeProfileName, e.getMessage()});
			return null;
		}
	}

	/**
	 * Verifies a submitted captcha token.
	 *
	 * @param captchaToken          the submitted token
	 * @param captchaChallengeProfile the profile the token must have been solved against
	 * @param captchaManager        the captcha manager
	 * @return {@code true} only when the token is present, was issued for this profile, and was solved
	 */
	static boolean verifyToken(String captchaToken, String captchaChallengeProfile, CaptchaManager captchaManager) {
		// A token rejected by WAFCommonUtil.isValid returns false before the manager is checked
		// and without logging.
		if (!WAFCommonUtil.isValid(captchaToken)) {
			return false;
		}
		if (captchaManager == null) {
			LOGGER.log(Level.SEVERE, "CaptchaManager is not initialized. Cannot verify captcha challenge token.");
			return false;
		}
		try {
			CaptchaChallenge captchaChallenge = captchaManager.getCaptchaChallenge(captchaToken);
			// Both conditions must hold. For example, a challenge issued for profile "login" and
			// marked passed still returns false when verified against "signup", and a matching
			// profile that was not passed also returns false.
			return captchaChallengeProfile.equals(captchaChallenge.getChallengeProfileName()) && captchaChallenge.isPassed();
		} catch (CaptchaException e) {
			LOGGER.log(Level.SEVERE,
					"Captcha challenge verification failed for profile ''{0}''. Error: {1}", new Object[]{captchaChallengeProfile, e.getMessage()});
			return false;
		}
	}
}
