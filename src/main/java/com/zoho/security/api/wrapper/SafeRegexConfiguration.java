/*
 * Holds a regex together with the limits under which it is matched: a timeout, an iteration limit,
 * a matcher mode and a sensitivity flag. Every constructor funnels into the five-argument Pattern
 * constructor. Values left out are filled with a -1 timeout, a -1 iteration limit, ERROR mode and
 * false sensitivity. The String forms compile the regex immediately, so an invalid pattern fails
 * at construction rather than at match time.
 */
package com.zoho.security.api.wrapper;

import java.util.regex.Pattern;

public class SafeRegexConfiguration {

	private String regex = null;

	private int timeOutInMillis = 5000;

	/**
	 * Stored exactly as given, unlike the timeout; the shorter constructors pass -1.
	 */
	private int iterationLimit = -1;

	private RegexPatternMatcherMode mode = RegexPatternMatcherMode.ERROR;

	private boolean isSensitive = false;

	private Pattern pattern;

	public SafeRegexConfiguration(String regex) {
		this(regex, -1);
	}

	public SafeRegexConfiguration(Pattern regexPattern) {
		this(regexPattern, -1, -1);
	}

	public SafeRegexConfiguration(String regex, int timeOutInMillis) {
		this(regex, timeOutInMillis, -1);
	}

	public SafeRegexConfiguration(String regex, int timeOutInMillis, int iterationLimit) {
		this(regex, timeOutInMillis, iterationLimit, RegexPatternMatcherMode.ERROR);
	}

	public SafeRegexConfiguration(String regex, int timeOutInMillis, int iterationLimit,
			RegexPatternMatcherMode mode) {
		this(regex, timeOutInMillis, iterationLimit, mode, false);
	}

	public SafeRegexConfiguration(String regex, int timeOutInMillis, int iterationLimit, RegexPatternMatcherMode mode,
			boolean isSensitive) {
		this(Pattern.compile(regex), timeOutInMillis, iterationLimit, mode, isSensitive);
	}

	public SafeRegexConfiguration(Pattern regexPattern, int timeOutInMillis, int iterationLimit) {
		this(regexPattern, timeOutInMillis, iterationLimit, RegexPatternMatcherMode.ERROR);
	}

	public SafeRegexConfiguration(Pattern regexPattern, int timeOutInMillis, int iterationLimit,
			RegexPatternMatcherMode mode) {
		this(regexPattern, timeOutInMillis, iterationLimit, mode, false);
	}

	public SafeRegexConfiguration(Pattern regexPattern, int timeOutInMillis, int iterationLimit,
			RegexPatternMatcherMode mode, boolean isSensitive) {
		this.regex = regexPattern.pattern();
		// Only a positive timeout overrides the field's default. For example, new
		// SafeRegexConfiguration(pattern) passes -1, so the timeout stays at 5000.
		if (timeOutInMillis > 0) {
			this.timeOutInMillis = timeOutInMillis;
		}
		this.iterationLimit = iterationLimit;
		this.pattern = regexPattern;
		this.mode = mode;
		this.isSensitive = isSensitive;
	}

	/**
	 * @return the regex
	 */
	public String getRegex() {
		return regex;
	}

	/**
	 * @return the pattern
	 */
	public Pattern getPattern() {
		return pattern;
	}

	/**
	 * @return the timeOutInMillis
	 */
	public int getTimeOutInMillis() {
		return timeOutInMillis;
	}

	/**
	 * @return the iterationLimit (-1 means not limit)
	 */
	public int getIterationLimit() {
		return iterationLimit;
	}

	/**
	 * @return the mode
	 */
	public RegexPatternMatcherMode getMode() {
		return mode;
	}

	/**
	 * @return the isSensitive
	 */
	public boolean isSensitive() {
		return isSensitive;
	}

	/**
	 * Screens only the source string, never the compiled pattern. It returns false when the regex
	 * is exactly .* or contains any of the substrings \s\S, *+ or ++, and true otherwise.
	 */
	public boolean isSafe() {

		if (regex.equals(".*") || regex.contains("\\s\\S") || regex.contains("*+") || regex.contains("++")) {
			return false;
		}
		return true;
	}
}
