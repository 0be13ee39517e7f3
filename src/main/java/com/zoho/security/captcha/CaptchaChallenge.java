/*
 * One captcha challenge issued for a challenge profile, and whether it has been solved.
 */
package com.zoho.security.captcha;

public class CaptchaChallenge {

	private final String challengeProfileName;

	private final boolean passed;

	public CaptchaChallenge(String challengeProfileName, boolean passed) {
		this.challengeProfileName = challengeProfileName;
		this.passed = passed;
	}

	public String getChallengeProfileName() {
		return challengeProfileName;
	}

	public boolean isPassed() {
		return passed;
	}
}
