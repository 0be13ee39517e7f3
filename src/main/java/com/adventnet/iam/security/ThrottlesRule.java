/*
 * The throttles of one kind of window declared for a URL: the window kind (fixed, sliding,
 * rolling or live), where the counts are kept (the app server's memory or the shared database
 * cache), and one throttle rule per window duration. A live window has a single rule, kept under
 * duration 0. parse reads them from the <throttles> children of a <url> element.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.CONFIG_VALUE_MISSING;
import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.config.error.ConfigValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.w3c.dom.Element;

public class ThrottlesRule {

	public enum Windows {
		FIXED,
		SLIDING,
		ROLLING,
		LIVE
	}

	/**
	 * Where the counts of the throttles are kept.
	 */
	public enum Scopes {
		/** in the memory of each app server */
		APPSERVER,
		/** in the database cache (Redis), shared by all app servers */
		DBCACHE
	}

	private final Windows window;
	private final Scopes scope;
	/**
	 * Ordered by duration, so every reader walks the rules in the same order.
	 */
	private final Map<Long, ThrottleRule> throttleRuleMap = new ConcurrentSkipListMap<>();

	public ThrottlesRule(Windows window, Scopes scope) {
		this.window = Objects.requireNonNull(window, "window");
		this.scope = Objects.requireNonNull(scope, "scope");
	}

	/**
	 * @throws IllegalArgumentException when the rule is of another window kind or its duration is
	 *                                  already taken
	 */
	public ThrottlesRule addThrottle(ThrottleRule throttleRule) {
		if (throttleRule.getWindow() != this.window) {
			throw new IllegalArgumentException("A " + throttleRule.getWindow() + " throttle cannot be added to " + this.window + " throttles");
		}
		long duration = this.window == Windows.LIVE ? 0 : throttleRule.getDuration();
		if (this.throttleRuleMap.putIfAbsent(duration, throttleRule) != null) {
			throw new IllegalArgumentException("The " + this.window + " throttles already have a throttle of duration " + duration + " ms");
		}
		return this;
	}

	public Windows getWindow() {
		return this.window;
	}

	public Scopes getScope() {
		return this.scope;
	}

	/**
	 * Reads the {@code <throttles window="fixed|sliding|rolling|live" scope="appserver|dbcache">}
	 * children of a {@code <url>}, each holding {@code <throttle threshold duration lock-period/>}
	 * elements; a rolling throttle may add lock-type (time, hip, captcha-challenge), watch-time,
	 * violation-limit, lock-factor and challenge-profile. Durations take TimeUtil's units ("10s",
	 * "500ms"; a bare number is milliseconds). A url has at most one {@code <throttles>} per window,
	 * and only fixed throttles may count in the database cache.
	 *
	 * @param owner names the url in error messages
	 * @return the throttles in declaration order, empty when the url declares none
	 */
	static List<ThrottlesRule> parse(Element url, String owner) throws ConfigValidationException {
		List<ThrottlesRule> rules = new ArrayList<>();
		Set<Windows> seen = EnumSet.noneOf(Windows.class);
		for (Element throttles : RuleSetParser.getChildNodesByTagName(url, "throttles")) {
			Windows window = enumValue(Windows.class, throttles, "window", null, owner);
			Scopes scope = enumValue(Scopes.class, throttles, "scope", Scopes.APPSERVER, owner);
			if (!seen.add(window)) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "window", window, owner + " declares more than one <throttles window=\"" + window + "\">");
			}
			if (scope == Scopes.DBCACHE && window != Windows.FIXED) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "scope", scope, owner + ": only fixed throttles can be counted in the dbcache scope");
			}
			ThrottlesRule rule = new ThrottlesRule(window, scope);
			List<Element> children = RuleSetParser.getChildNodesByTagName(throttles, "throttle");
			if (children.isEmpty() || (window == Windows.LIVE && children.size() > 1)) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "throttle", children.size(), owner + ": <throttles window=\"" + window
						+ "\"> needs " + (window == Windows.LIVE ? "exactly one" : "at least one") + " <throttle>");
			}
			for (Element throttle : children) {
				try {
					rule.addThrottle(throttle(window, throttle, owner));
				} catch (IllegalArgumentException e) {
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "throttle", null, owner + ": " + e.getMessage(), e);
				}
			}
			rules.add(rule);
		}
		return Collections.unmodifiableList(rules);
	}

	private static ThrottleRule throttle(Windows window, Element throttle, String owner) throws ConfigValidationException {
		int threshold = (int) number(throttle, "threshold", false, -1, owner);
		if (window == Windows.LIVE) {
			return new LiveWindowThrottleRule(threshold);
		}
		long duration = number(throttle, "duration", true, -1, owner);
		long lockPeriod = number(throttle, "lock-period", true, 0, owner);
		if (window != Windows.ROLLING) {
			return new ThrottleRule(window, threshold, duration, lockPeriod);
		}
		ThrottleRule.LockType lockType = enumValue(ThrottleRule.LockType.class, throttle, "lock-type", ThrottleRule.LockType.TIME, owner);
		String profile = throttle.getAttribute("challenge-profile").trim();
		return new RollingWindowThrottleRule(threshold, duration, lockPeriod, lockType, number(throttle, "watch-time", true, 0, owner),
				(int) number(throttle, "violation-limit", false, 0, owner), (int) number(throttle, "lock-factor", false, 0, owner),
				profile.isEmpty() ? null : profile);
	}

	/**
	 * @param time whether the value is a duration (TimeUtil units) rather than a plain count
	 * @param dflt the value of a missing attribute, or -1 when the attribute is required
	 */
	private static long number(Element element, String name, boolean time, long dflt, String owner) throws ConfigValidationException {
		String value = element.getAttribute(name).trim();
		if (value.isEmpty()) {
			if (dflt < 0) {
				throw new ConfigValidationException(CONFIG_VALUE_MISSING, name, null, owner + ": a <" + element.getTagName() + "> needs " + name);
			}
			return dflt;
		}
		long number;
		try {
			number = time ? TimeUtil.getTimeInMillis(value) : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			number = -1;
		}
		if (number < 0) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, name, value, owner + ": <" + element.getTagName() + " " + name + "> is not "
					+ (time ? "a duration" : "a whole number of zero or more"));
		}
		return number;
	}

	/**
	 * Reads an enum attribute written in lower case with dashes ("captcha-challenge").
	 */
	private static <E extends Enum<E>> E enumValue(Class<E> type, Element element, String name, E dflt, String owner) throws ConfigValidationException {
		String value = element.getAttribute(name).trim();
		if (value.isEmpty()) {
			if (dflt == null) {
				throw new ConfigValidationException(CONFIG_VALUE_MISSING, name, null, owner + ": a <" + element.getTagName() + "> needs " + name);
			}
			return dflt;
		}
		try {
			return Enum.valueOf(type, value.replace('-', '_').toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, name, value, owner + ": <" + element.getTagName() + " " + name + "=\"" + value + "\"> is not one of "
					+ java.util.Arrays.toString(type.getEnumConstants()).toLowerCase(Locale.ROOT).replace('_', '-'));
		}
	}

	/**
	 * @return the throttle rules by duration in milliseconds (a live rule under 0), read-only
	 */
	public Map<Long, ThrottleRule> getThrottleRuleMap() {
		return Collections.unmodifiableMap(this.throttleRuleMap);
	}

	/**
	 * Tells these throttles apart from other kinds of throttles counted for the same client, for
	 * example in shared counter names: "FIXED_DBCACHE".
	 */
	public String getKey() {
		return this.window.name() + "_" + this.scope.name();
	}

	/**
	 * @return how long, in milliseconds, the counts of these throttles are worth keeping: the
	 *         longest duration plus the longest lock period (and watch time of rolling rules)
	 */
	public long getExpireDuration() {
		long longestDuration = 0;
		long longestLock = 0;
		for (ThrottleRule throttleRule : this.throttleRuleMap.values()) {
			longestDuration = Math.max(longestDuration, throttleRule.getDuration());
			long lock = throttleRule.getLockPeriod();
			if (throttleRule instanceof RollingWindowThrottleRule) {
				lock += ((RollingWindowThrottleRule) throttleRule).getWatchTime();
			}
			longestLock = Math.max(longestLock, lock);
		}
		return longestDuration + longestLock;
	}

	@Override
	public String toString() {
		return this.window + " " + this.scope + " " + this.throttleRuleMap.values();
	}
}
