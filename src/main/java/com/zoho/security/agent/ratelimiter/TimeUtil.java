/*
 * Time helpers of the rate limiter: the start of the window a time falls in, and durations written
 * in the configuration such as "500ms", "30s", "10m", "2h" or "1d".
 */
package com.zoho.security.agent.ratelimiter;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtil {

	private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

	private TimeUtil() {
	}

	/**
	 * Windows are aligned to multiples of the duration counted from the epoch, so every server
	 * (whatever its time zone) puts a time into the same window. For example, 125_000 ms with a
	 * 60_000 ms duration gives 120_000.
	 *
	 * @throws IllegalArgumentException for a duration that is not positive
	 */
	public static long getFloorTimeInMillis(long duration, Calendar calendar) {
		if (duration <= 0) {
			throw new IllegalArgumentException("A window duration must be positive, got " + duration);
		}
		long timeInMillis = calendar.getTimeInMillis();
		return timeInMillis - Math.floorMod(timeInMillis, duration);
	}

	/**
	 * A number without a unit is taken as milliseconds.
	 *
	 * @return the duration in milliseconds, or -1 when the value is missing, not a duration, or
	 *         too long for an int
	 */
	public static int getTimeInMillis(String value) {
		if (value == null) {
			return -1;
		}
		Matcher matcher = DURATION.matcher(value.trim().toLowerCase(Locale.ROOT));
		if (!matcher.matches()) {
			return -1;
		}
		long unit;
		String suffix = matcher.group(2);
		if (suffix == null || "ms".equals(suffix)) {
			unit = 1L;
		} else if ("s".equals(suffix)) {
			unit = 1_000L;
		} else if ("m".equals(suffix)) {
			unit = 60_000L;
		} else if ("h".equals(suffix)) {
			unit = 3_600_000L;
		} else {
			unit = 86_400_000L;
		}
		try {
			return Math.toIntExact(Math.multiplyExact(Long.parseLong(matcher.group(1)), unit));
		} catch (ArithmeticException | NumberFormatException e) {
			return -1;
		}
	}
}
