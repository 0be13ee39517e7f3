/*
 * Collects the counters of one Measurement per key. Request threads increment counters
 * concurrently; the stats publisher reads the map and removes the entries of windows that have
 * ended once it has sent them.
 */
package com.zoho.security.util.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StatsAccumulator<K extends StatsKeyBase> {

	private final Measurement measurement;

	private final ConcurrentMap<StatsKeyBase, IntWrapper[]> stats = new ConcurrentHashMap<>();

	public StatsAccumulator(Measurement measurement) {
		this.measurement = measurement;
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	/**
	 * @return the live map of key to counters, in the measurement's counter order; entries
	 *         removed from it are no longer published
	 */
	public ConcurrentMap<StatsKeyBase, IntWrapper[]> getAsMap() {
		return stats;
	}

	/**
	 * Increments one counter of the key, creating the key's counters at zero when it is new.
	 * @param statIndex the counter's position in the measurement's counter names
	 * @throws IllegalArgumentException when the key belongs to another measurement or the index
	 *         is out of range
	 */
	public void increment(K key, int statIndex) {
		if (key.getMeasurement() != measurement) {
			throw new IllegalArgumentException("Key " + key + " belongs to measurement " + key.getMeasurement().getName());
		}
		if (statIndex < 0 || statIndex >= measurement.getStatCount()) {
			throw new IllegalArgumentException("No counter " + statIndex + " in measurement " + measurement.getName());
		}
		stats.computeIfAbsent(key, k -> newCounters())[statIndex].increment();
	}

	private IntWrapper[] newCounters() {
		IntWrapper[] counters = new IntWrapper[measurement.getStatCount()];
		for (int i = 0; i < counters.length; i++) {
			counters[i] = new IntWrapper();
		}
		return counters;
	}
}
