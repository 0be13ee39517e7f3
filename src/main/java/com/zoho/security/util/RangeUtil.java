/*
 * Parses configured range text into an api.Range of the field's numeric type (int, long, float or
 * double). Accepted forms: a closed interval "lower-upper" such as "1-100" or "-10--1", a relational
 * bound "==v", ">=v", ">v", "<=v" or "<v", and a bare value "v", which means "==v". Whitespace around
 * the parts is ignored. Text that is not a range of the type fails with WAFConfigurationException.
 */
package com.zoho.security.util;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.api.Range;
import com.zoho.security.core.type.def.TypeDefinition;

import java.util.function.Function;

public final class RangeUtil {

	private static final String[] RELATIONAL_OPERATORS = {
		Range.EQUAL_TO, Range.GREATER_THAN_OR_EQUAL_TO, Range.LESS_THAN_OR_EQUAL_TO, Range.GREATER_THAN, Range.LESS_THAN
	};

	private RangeUtil() {
	}

	/**
	 * Creates the range the text describes, with limits of the type's number class, e.g. "0-150"
	 * with INT gives the Integer range [0, 150], and ">=1.5" with DOUBLE gives [1.5, Double.MAX_VALUE]
	 * with operator ">=".
	 *
	 * @throws WAFConfigurationException when the type is not numeric or the text is not a valid range
	 *         of it (an unparsable number, NaN, a lower limit above the upper one)
	 */
	public static Range<?> createRange(String range, TypeDefinition.TYPE type) throws WAFConfigurationException {
		if (range == null || range.trim().isEmpty()) {
			throw invalid(range, type, "the range is empty", null);
		}
		if (type == null) {
			throw invalid(range, null, "ranges need a numeric type", null);
		}
		switch (type) {
			case INT:
				return createRange(range, type, Integer::valueOf, Integer.MIN_VALUE, Integer.MAX_VALUE);
			case LONG:
				return createRange(range, type, Long::valueOf, Long.MIN_VALUE, Long.MAX_VALUE);
			case FLOAT:
				return createRange(range, type, RangeUtil::parseFloat, -Float.MAX_VALUE, Float.MAX_VALUE);
			case DOUBLE:
				return createRange(range, type, RangeUtil::parseDouble, -Double.MAX_VALUE, Double.MAX_VALUE);
			default:
				throw invalid(range, type, "ranges need a numeric type", null);
		}
	}

	private static <N extends Comparable<N>> Range<N> createRange(String range, TypeDefinition.TYPE type,
			Function<String, N> parser, N typeMin, N typeMax) throws WAFConfigurationException {
		String text = range.trim();
		try {
			for (String operator : RELATIONAL_OPERATORS) {
				if (text.startsWith(operator)) {
					N bound = parser.apply(text.substring(operator.length()).trim());
					switch (operator) {
						case Range.EQUAL_TO:
							return new Range<>(bound, bound, operator);
						case Range.GREATER_THAN_OR_EQUAL_TO:
						case Range.GREATER_THAN:
							return new Range<>(bound, typeMax, operator);
						default:
							return new Range<>(typeMin, bound, operator);
					}
				}
			}
			int separator = separatorIndex(text);
			if (separator < 0) {
				N value = parser.apply(text);
				return new Range<>(value, value, Range.EQUAL_TO);
			}
			N lower = parser.apply(text.substring(0, separator).trim());
			N upper = parser.apply(text.substring(separator + 1).trim());
			return new Range<>(lower, upper, null);
		}
		catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException, as is the Range check of the
			// limits' order.
			throw invalid(range, type, e.getMessage(), e);
		}
	}

	/**
	 * The index of the '-' between the two limits: the first '-' that follows a digit, '.' or
	 * whitespace, so the sign of a limit ("-10--1") or of an exponent ("1e-3-2") is skipped. -1 when
	 * there is none.
	 */
	private static int separatorIndex(String text) {
		for (int i = 1; i < text.length(); i++) {
			if (text.charAt(i) != '-') {
				continue;
			}
			char previous = text.charAt(i - 1);
			if (Character.isDigit(previous) || previous == '.' || Character.isWhitespace(previous)) {
				return i;
			}
		}
		return -1;
	}

	private static Float parseFloat(String text) {
		Float value = Float.valueOf(text);
		if (value.isNaN()) {
			throw new NumberFormatException("NaN is not a range limit");
		}
		return value;
	}

	private static Double parseDouble(String text) {
		Double value = Double.valueOf(text);
		if (value.isNaN()) {
			throw new NumberFormatException("NaN is not a range limit");
		}
		return value;
	}

	private static WAFConfigurationException invalid(String range, TypeDefinition.TYPE type, String reason, Throwable cause) {
		IllegalArgumentException detail = new IllegalArgumentException(
				"Invalid range '" + range + "' for type " + type + ": " + reason, cause);
		return new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_CONFIGURATION, detail);
	}
}
