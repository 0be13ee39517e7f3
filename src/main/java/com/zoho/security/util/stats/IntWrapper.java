/*
 * A thread-safe int counter that can sit in an array of statistics and be incremented by many
 * request threads at once.
 */
package com.zoho.security.util.stats;

import java.util.concurrent.atomic.AtomicInteger;

public final class IntWrapper {

	private final AtomicInteger value = new AtomicInteger();

	public int get() {
		return value.get();
	}

	/**
	 * @return the value after the increment
	 */
	public int increment() {
		return value.incrementAndGet();
	}

	@Override
	public String toString() {
		return String.valueOf(value.get());
	}
}
