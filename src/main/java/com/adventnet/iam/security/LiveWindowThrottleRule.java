/*
 * A live throttle: at most threshold requests of one client in flight at once. It has no duration
 * and no lock period, as it refuses only the requests that find every seat taken.
 */
package com.adventnet.iam.security;

public class LiveWindowThrottleRule extends ThrottleRule {

	public LiveWindowThrottleRule(int threshold) {
		super(ThrottlesRule.Windows.LIVE, threshold, 0, 0);
	}
}
