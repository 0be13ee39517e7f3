/*
 * Fixed date-time formats for log text. Each constant wraps an immutable, thread-safe formatter,
 * so one constant can be shared by all threads; times are shown in the JVM's default time zone.
 */
package com.zoho.security.util.date;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public enum DateFormat {

	/**
	 * Hours (00-23), minutes, seconds and milliseconds, e.g. "13:05:09:042".
	 */
	HH_colon_mm_colon_ss_colon_SSS("HH:mm:ss:SSS");

	private final DateTimeFormatter formatter;

	DateFormat(String pattern) {
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	/**
	 * @param millis milliseconds since the epoch
	 * @return the time in this format, in the JVM's current default time zone
	 */
	public String format(long millis) {
		return formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}
}
