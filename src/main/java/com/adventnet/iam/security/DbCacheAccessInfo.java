/*
 * Access info whose counts live in the database cache (Redis) shared by all app servers, under
 * counter names built from the client's throttles key, the throttles kind and the window duration.
 * When the shared cache cannot be reached, applyAppserverThrottle counts in this server's own agent
 * windows instead.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;

public abstract class DbCacheAccessInfo extends AccessInfo {

	static final String KEY_PREFIX = "zsec_throttle_";

	/**
	 * The key the caller gave: the client and URL the counts belong to.
	 */
	protected final String actualThrottlesKey;
	protected final CacheConfiguration cacheConfiguration;
	/**
	 * The agent windows used while the shared cache could not be reached; null before that.
	 */
	protected volatile AgentThrottleWindowInfo agentWindowInfo = null;

	DbCacheAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration) {
		super(throttlesRule);
		this.actualThrottlesKey = throttlesKey;
		this.cacheConfiguration = cacheConfiguration;
	}

	/**
	 * For example "zsec_throttle_10.0.0.1 /login_FIXED_DBCACHE_60000".
	 */
	protected String constructThrottleUniqueKey(long throttleDuration) {
		return KEY_PREFIX + this.actualThrottlesKey + "_" + this.throttlesRule.getKey() + "_" + throttleDuration;
	}

	/**
	 * Counts the access in this server's agent windows for the same key and throttles. A lock
	 * left there whose period has ended is lifted first.
	 */
	protected AccessInfoLock applyAppserverThrottle(ThrottlesRule throttlesRule, String throttlesKey, long currentAccessTimeInMillis, int throttleCreditScore) {
		AgentThrottleWindowInfo windowInfo = AgentThrottleWindowInfo.getAgentThrottleWindowInfo(throttlesKey, throttlesRule);
		this.agentWindowInfo = windowInfo;
		windowInfo.unLockIfExpired(currentAccessTimeInMillis);
		return windowInfo.getAgentWindowLockInfo(currentAccessTimeInMillis, throttleCreditScore);
	}
}
