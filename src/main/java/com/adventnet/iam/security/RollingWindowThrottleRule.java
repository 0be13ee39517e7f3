/*
 * A rolling-window throttle. Its lock is lifted by time, by a HIP code or by a captcha challenge
 * of the given profile. A time lock may be progressive: a violation within the watch time after
 * the previous lock ended multiplies the lock period by the lock factor, at most violation-limit
 * times in a row.
 */
package com.adventnet.iam.security;

import java.util.Objects;

public class RollingWindowThrottleRule extends ThrottleRule {

	private final long watchTime;
	private final int violationLimit;
	private final int lockFactor;
	private final String captchaChallengeProfile;

	/**
	 * @param captchaChallengeProfile the challenge profile of a CAPTCHA_CHALLENGE lock, else null
	 */
	public RollingWindowThrottleRule(int threshold, long duration, long lockPeriod, LockType lockType, long watchTime, int violationLimit,
			int lockFactor, String captchaChallengeProfile) {
		super(ThrottlesRule.Windows.ROLLING, threshold, duration, lockPeriod, lockType);
		if (watchTime < 0 || violationLimit < 0 || lockFactor < 0) {
			throw new IllegalArgumentException("A rolling throttle needs a watch time, violation limit and lock factor of zero or more");
		}
		if (lockType == LockType.CAPTCHA_CHALLENGE && !SecurityUtil.isValid(captchaChallengeProfile)) {
			throw new IllegalArgumentException("A rolling throttle locked by captcha challenge needs a challenge profile");
		}
		this.watchTime = watchTime;
		this.violationLimit = violationLimit;
		this.lockFactor = lockFactor;
		this.captchaChallengeProfile = captchaChallengeProfile;
	}

	public long getWatchTime() {
		return this.watchTime;
	}

	public int getViolationLimit() {
		return this.violationLimit;
	}

	public int getLockFactor() {
		return this.lockFactor;
	}

	/**
	 * @return whether repeated violations lengthen the lock: a watch time, a violation limit and a
	 *         lock factor above 1 are all set
	 */
	public boolean isProgressiveLockDefined() {
		return this.watchTime > 0 && this.violationLimit > 0 && this.lockFactor > 1;
	}

	public String getCaptchaChallengeProfile() {
		return this.captchaChallengeProfile;
	}

	@Override
	public boolean equal(ThrottleRule other) {
		if (!super.equal(other)) {
			return false;
		}
		RollingWindowThrottleRule rolling = (RollingWindowThrottleRule) other;
		return rolling.watchTime == this.watchTime && rolling.violationLimit == this.violationLimit && rolling.lockFactor == this.lockFactor
				&& Objects.equals(rolling.captchaChallengeProfile, this.captchaChallengeProfile);
	}
}
