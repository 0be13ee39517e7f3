/*
 * Null-safe string helpers shared by the agent: emptiness checks, locale-neutral case changes,
 * splitting on a separator, joining with a separator, first-non-empty fallbacks, case-insensitive
 * membership and containment, and a setter that is called only for a non-empty value.
 */
package com.zoho.security.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @return null for null or "", otherwise the value unchanged
	 */
	public static String emptyToNull(String value) {
		return isEmpty(value) ? null : value;
	}

	/**
	 * Lower-cases with {@link Locale#ROOT}, so the result does not depend on the JVM's locale
	 * (for example "TITLE" stays "title" under a Turkish locale). Null gives null.
	 */
	public static String toLowerCase(String value) {
		return value == null ? null : value.toLowerCase(Locale.ROOT);
	}

	/**
	 * Upper-cases with {@link Locale#ROOT}. Null gives null.
	 */
	public static String toUpperCase(String value) {
		return value == null ? null : value.toUpperCase(Locale.ROOT);
	}

	/**
	 * Splits on a single character, keeping empty entries; "a,,b" gives [a, "", b]. Null gives an
	 * empty list.
	 */
	public static List<String> splitToList(char separator, String value) {
		return splitToList(String.valueOf(separator), value);
	}

	/**
	 * Splits on a literal (not regex) separator, keeping empty entries, including a trailing one;
	 * "a,b," gives [a, b, ""]. Null gives an empty list, and an empty separator gives the whole
	 * value as the only entry.
	 */
	public static List<String> splitToList(String separator, String value) {
		if (value == null) {
			return Collections.emptyList();
		}
		List<String> parts = new ArrayList<>();
		if (isEmpty(separator)) {
			parts.add(value);
			return parts;
		}
		int start = 0;
		int at;
		while ((at = value.indexOf(separator, start)) >= 0) {
			parts.add(value.substring(start, at));
			start = at + separator.length();
		}
		parts.add(value.substring(start));
		return parts;
	}

	/**
	 * Calls the setter only when the value is neither null nor empty.
	 */
	public static void setIfPresent(Consumer<String> setter, String value) {
		if (!isEmpty(value)) {
			setter.accept(value);
		}
	}

	/**
	 * @return the value when it is non-empty, otherwise the fallback
	 */
	public static String firstNonEmpty(String value, String fallback) {
		return isEmpty(value) ? fallback : value;
	}

	/**
	 * The supplier runs only when the value is null or empty, so a costly fallback is computed
	 * only when needed.
	 */
	public static String firstNonEmpty(String value, Supplier<String> fallback) {
		return isEmpty(value) ? fallback.get() : value;
	}

	/**
	 * Joins the values with the separator; null values are written as "null".
	 */
	public static String combineStrings(String separator, String... values) {
		return String.join(separator, values);
	}

	/**
	 * Joins the elements' string forms with the separator, in iteration order. A null collection
	 * gives "".
	 */
	public static String combineStrings(String separator, Collection<?> values) {
		if (values == null) {
			return "";
		}
		StringBuilder joined = new StringBuilder();
		boolean first = true;
		for (Object value : values) {
			if (!first) {
				joined.append(separator);
			}
			joined.append(value);
			first = false;
		}
		return joined.toString();
	}

	/**
	 * @return true when some element equals the value ignoring case; false for a null
	 *         collection or value
	 */
	public static boolean ignoreCaseContains(Collection<String> values, String value) {
		if (values == null || value == null) {
			return false;
		}
		for (String candidate : values) {
			if (value.equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the text contains the part, ignoring case; false when either is null
	 */
	public static boolean containsIgnoreCase(String text, String part) {
		if (text == null || part == null) {
			return false;
		}
		int length = part.length();
		for (int i = 0; i + length <= text.length(); i++) {
			if (text.regionMatches(true, i, part, 0, length)) {
				return true;
			}
		}
		return false;
	}
}
