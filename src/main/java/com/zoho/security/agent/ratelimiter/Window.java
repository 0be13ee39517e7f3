/*
 * A rate limit window for one key. preRequest counts an access with its credit and answers the
 * lock that refuses it, or null when it is admitted; postRequest ends an access for windows that
 * count accesses in flight. The config can be swapped while the window keeps its counts.
 */
package com.zoho.security.agent.ratelimiter;

import java.util.Objects;

public abstract class Window {

	private final String key;
	private volatile WindowConfig config;

	protected Window(String key, WindowConfig config) {
		this.key = Objects.requireNonNull(key, "key");
		this.config = Objects.requireNonNull(config, "config");
	}

	public String getKey() {
		return this.key;
	}

	protected WindowConfig getConfig() {
		return this.config;
	}

	/**
	 * The new config applies from the next access on; counts made so far are kept.
	 */
	public void updateConfig(WindowConfig config) {
		this.config = Objects.requireNonNull(config, "config");
	}

	/**
	 * Counts an access.
	 *
	 * @param throttleCreditScore               the credit the access costs
	 * @param currentRequestArrivalTimeInMillis the time of the access
	 * @return the lock refusing the access, or null when it is admitted
	 */
	public abstract RateLimitWindowLock preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis);

	/**
	 * Ends an admitted access. Windows that count over time have nothing to do here.
	 */
	public void postRequest() {
	}

	public abstract int getAccessCount();

	/**
	 * @return the lock the window holds, or null
	 */
	public abstract RateLimitWindowLock getLock();

	public abstract void unlock();
}
