/*
 * Measures how long a screening step takes, from startInstance to the moment it is read.
 */
package com.zoho.security.eventfw;

public final class ExecutionTimer {

	private final long startNanos;

	private ExecutionTimer(long startNanos) {
		this.startNanos = startNanos;
	}

	public static ExecutionTimer startInstance() {
		return new ExecutionTimer(System.nanoTime());
	}

	/** @return the milliseconds elapsed since the timer started */
	public long getElapsedMillis() {
		return (System.nanoTime() - startNanos) / 1_000_000L;
	}
}
