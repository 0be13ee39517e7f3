/*
 * What a challenge token stands for at the moment it was looked up: the challenge profile it was
 * issued for and its status (CHALLENGED while unanswered, then PASSED or FAILED).
 */
package com.zoho.security.captcha;

import com.zoho.security.captcha.constants.CaptchaConstants.CAPTCHA_STATUS;

public class CaptchaChallenge {

	private final String challengeProfileName;

	private final CAPTCHA_STATUS status;

	CaptchaChallenge(String challengeProfileName, CAPTCHA_STATUS status) {
		this.challengeProfileName = challengeProfileName;
		this.status = status;
	}

	public String getChallengeProfileName() {
		return challengeProfileName;
	}

	public CAPTCHA_STATUS getStatus() {
		return status;
	}

	public boolean isPassed() {
		return status == CAPTCHA_STATUS.PASSED;
	}

	@Override
	public String toString() {
		return "CaptchaChallenge[" + challengeProfileName + ", " + status + "]";
	}
}
