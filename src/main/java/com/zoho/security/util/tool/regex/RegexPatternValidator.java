/*
 * Checks whether a configured regex would match any input at all, such as ".*" or "[\s\S]*",
 * which makes a condition built on it meaningless. The pattern is run in full-match mode against
 * a fixed set of dissimilar sample strings (empty, letters, digits, whitespace, punctuation,
 * non-ASCII, a URL and a long mixed string) under a time and iteration limit; it counts as
 * matching all strings only when it matches every sample.
 */
package com.zoho.security.util.tool.regex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.zoho.security.util.wrapper.TimedPatternMatcherFactory;

public class RegexPatternValidator {

	private static final long PROBE_TIMEOUT_IN_MILLIS = 100L;

	private static final long PROBE_ITERATION_LIMIT = 1_000_000L;

	private static final List<String> PROBES = Collections.unmodifiableList(Arrays.asList(
			"",
			"a",
			"Z",
			"0",
			" ",
			"\t",
			"abc",
			"ABC xyz 123",
			"!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~",
			"\u00e9\u00df\u00f1",
			"\u4e2d\u6587",
			"\ud83d\ude00",
			"https://example.com/a/b?c=d&e=f#g",
			longMixedString()));

	private final String regex;

	/**
	 * @param regex the pattern source; flags of an original Pattern are not carried
	 */
	public RegexPatternValidator(String regex) {
		this.regex = regex;
	}

	/**
	 * @return true when the pattern fully matches every sample; false when any sample fails, when
	 *         the regex does not compile, or when a sample runs past the probe limits
	 */
	public boolean isMatchesAllString() {
		Pattern pattern;
		try {
			pattern = Pattern.compile(regex);
		} catch (PatternSyntaxException | NullPointerException e) {
			return false;
		}
		try {
			for (String probe : PROBES) {
				if (!TimedPatternMatcherFactory.matcher(pattern, probe, PROBE_TIMEOUT_IN_MILLIS, PROBE_ITERATION_LIMIT).matches()) {
					return false;
				}
			}
		} catch (TimedPatternMatcherFactory.PatternMatchLimitExceededException | StackOverflowError e) {
			return false;
		}
		return true;
	}

	/**
	 * Every printable ASCII character, followed by a few non-ASCII ones, repeated to 512 chars.
	 */
	private static String longMixedString() {
		StringBuilder unit = new StringBuilder();
		for (char c = 0x20; c < 0x7F; c++) {
			unit.append(c);
		}
		unit.append("\u00e9\u4e2d");
		StringBuilder text = new StringBuilder();
		while (text.length() < 512) {
			text.append(unit);
		}
		return text.substring(0, 512);
	}
}
