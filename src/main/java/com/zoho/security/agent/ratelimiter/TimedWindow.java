/*
 * A window that counts accesses over time, configured with a TimedWindowConfig; config() gives the
 * current one, which updateConfig may have swapped.
 */
package com.zoho.security.agent.ratelimiter;

public abstract class TimedWindow extends Window {

	protected TimedWindow(String key, TimedWindowConfig config) {
		super(key, config);
	}

	protected TimedWindowConfig config() {
		return (TimedWindowConfig) getConfig();
	}

	@Override
	public void updateConfig(WindowConfig config) {
		if (!(config instanceof TimedWindowConfig)) {
			throw new IllegalArgumentException("The timed window " + getKey() + " needs a timed window config, got " + config);
		}
		super.updateConfig(config);
	}
}
