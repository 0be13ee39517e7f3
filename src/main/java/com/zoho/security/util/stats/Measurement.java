/*
 * Describes one kind of statistic the agent collects: its name, the length of the time window its
 * counts are grouped in, and the names of the counters kept per key, in the order they are stored
 * and published. getMeasurementMetaData gives the same description as JSON for the stats report.
 */
package com.zoho.security.util.stats;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Measurement {

	private final String name;

	private final Duration windowDuration;

	private final List<String> statNames;

	/**
	 * @param name the measurement name
	 * @param windowDuration the window length; must be positive
	 * @param statNames the counter names, at least one
	 */
	public Measurement(String name, Duration windowDuration, String... statNames) {
		if (windowDuration == null || windowDuration.isZero() || windowDuration.isNegative()) {
			throw new IllegalArgumentException("The window of measurement " + name + " must be positive");
		}
		if (statNames.length == 0) {
			throw new IllegalArgumentException("Measurement " + name + " needs at least one counter");
		}
		this.name = name;
		this.windowDuration = windowDuration;
		this.statNames = Collections.unmodifiableList(Arrays.asList(statNames.clone()));
	}

	public String getName() {
		return name;
	}

	public Duration getWindowDuration() {
		return windowDuration;
	}

	/**
	 * @return how many counters each key holds
	 */
	public int getStatCount() {
		return statNames.size();
	}

	/**
	 * @return {"NAME": name, "WINDOW_DURATION": window in milliseconds, "STATS": [counter names]}
	 */
	public JSONObject getMeasurementMetaData() {
		JSONObject metaData = new JSONObject();
		metaData.put("NAME", name);
		metaData.put("WINDOW_DURATION", windowDuration.toMillis());
		metaData.put("STATS", new JSONArray(statNames));
		return metaData;
	}

	@Override
	public String toString() {
		return name + " " + windowDuration + " " + statNames;
	}
}
