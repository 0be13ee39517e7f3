/*
 * Lock for breaking a rolling-window throttle: the time frame the violation fell in, with the
 * accesses taken from before it. A time lock lasts its lock period. A HIP lock carries the code
 * and digest shown to the user, and a captcha lock the challenge token; both hold until the check
 * is passed, and their lock period is how long the code or challenge stays valid.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.captcha.CaptchaManager;

import java.util.concurrent.TimeUnit;

public class RollingWindowAccessInfoLock extends AccessInfoLock {

	private final TimeFrame startTimeFrame;
	private final int accessCountTakenFromOutTimeFrame;
	private final long lockPeriodInMillis;
	private final String challengeToken;
	private volatile String hipCode;
	private volatile String hipDigest;

	/**
	 * A lock lifted by passing the captcha challenge of the token.
	 */
	public RollingWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottleRule, long violatedTimeInMillis, TimeFrame startTimeFrame,
			int accessCountTakenFromOutTimeFrame, String challengeToken) {
		super(throttlesRule, violatedThrottleRule, violatedTimeInMillis);
		this.startTimeFrame = startTimeFrame;
		this.accessCountTakenFromOutTimeFrame = accessCountTakenFromOutTimeFrame;
		this.challengeToken = challengeToken;
		this.lockPeriodInMillis = TimeUnit.SECONDS.toMillis(getCaptchaExpireTimeInSeconds());
	}

	/**
	 * A lock lifted by typing the HIP code.
	 */
	public RollingWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottleRule, long violatedTimeInMillis, TimeFrame startTimeFrame,
			int accessCountTakenFromOutTimeFrame, String hipCode, String hipDigest) {
		super(throttlesRule, violatedThrottleRule, violatedTimeInMillis);
		this.startTimeFrame = startTimeFrame;
		this.accessCountTakenFromOutTimeFrame = accessCountTakenFromOutTimeFrame;
		this.challengeToken = null;
		this.hipCode = hipCode;
		this.hipDigest = hipDigest;
		this.lockPeriodInMillis = TimeUnit.SECONDS.toMillis(getCaptchaExpireTimeInSeconds());
	}

	/**
	 * A lock lifted by time.
	 */
	public RollingWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottleRule, long violatedTimeInMillis, TimeFrame startTimeFrame,
			int accessCountTakenFromOutTimeFrame, long lockPeriodInMillis) {
		super(throttlesRule, violatedThrottleRule, violatedTimeInMillis);
		this.startTimeFrame = startTimeFrame;
		this.accessCountTakenFromOutTimeFrame = accessCountTakenFromOutTimeFrame;
		this.challengeToken = null;
		this.lockPeriodInMillis = lockPeriodInMillis;
	}

	public TimeFrame getStartTimeFrame() {
		return this.startTimeFrame;
	}

	public int getAccessCountTakenFromOutTimeFrame() {
		return this.accessCountTakenFromOutTimeFrame;
	}

	@Override
	public long getLockPeriodInMillis() {
		return this.lockPeriodInMillis;
	}

	/**
	 * @return how long a HIP code or captcha challenge stays valid: the throttle's lock period, or
	 *         SimpleCaptchaUtil.DEFAULT_HIP_EXPIRE_TIME_IN_SECONDS when it sets none
	 */
	public long getCaptchaExpireTimeInSeconds() {
		long lockPeriod = this.violatedThrottleRule.getLockPeriod();
		return lockPeriod > 0 ? Math.max(1, TimeUnit.MILLISECONDS.toSeconds(lockPeriod)) : SimpleCaptchaUtil.DEFAULT_HIP_EXPIRE_TIME_IN_SECONDS;
	}

	public String getChallengeToken() {
		return this.challengeToken;
	}

	public String getHipCode() {
		return this.hipCode;
	}

	public String getHipDigest() {
		return this.hipDigest;
	}

	/**
	 * Shows the new HIP issued after a wrong code.
	 */
	public void setHipCodeAndDigest(String hipCode, String hipDigest) {
		this.hipCode = hipCode;
		this.hipDigest = hipDigest;
	}

	/**
	 * @param captchaToken   the token the user sent
	 * @param captchaManager the captcha manager that checks it
	 * @param unlock         lifts the lock once the challenge is passed
	 * @return null when the token passed the challenge of the throttle's profile, else this lock
	 */
	public AccessInfoLock verifyCaptchaChallenge(String captchaToken, CaptchaManager captchaManager, Runnable unlock) {
		String profile = ((RollingWindowThrottleRule) this.violatedThrottleRule).getCaptchaChallengeProfile();
		if (CaptchaTokenHandler.verifyToken(captchaToken, profile, captchaManager)) {
			unlock.run();
			return null;
		}
		return this;
	}
}
