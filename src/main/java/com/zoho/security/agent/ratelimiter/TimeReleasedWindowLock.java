/*
 * Exposes the absolute time, in milliseconds, at which a rate limit lock ends.
 */
package com.zoho.security.agent.ratelimiter;

public interface TimeReleasedWindowLock {
	long getLockReleaseTimeInMillis();
}
