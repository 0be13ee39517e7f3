/*
 * A range of comparable values, configured either as a closed interval "lower-upper" or as a
 * relational bound "==v", ">=v", ">v", "<=v", "<v". getRelationalOperator is null for a closed
 * interval. A relational range still has both limits: the bound given and, on the open side, the
 * extreme of the value type, so ">=5" over int is [5, Integer.MAX_VALUE] with operator ">=".
 * contains applies the operator, or the inclusive interval when there is none. Ranges are values:
 * equal limits and operator make equal ranges, so they can serve as map keys.
 */
package com.zoho.security.api;

import java.util.Objects;

public class Range<T extends Comparable<T>> {

	public static final String EQUAL_TO = "==";
	public static final String GREATER_THAN_OR_EQUAL_TO = ">=";
	public static final String GREATER_THAN = ">";
	public static final String LESS_THAN_OR_EQUAL_TO = "<=";
	public static final String LESS_THAN = "<";

	private final T lowerLimit;

	private final T upperLimit;

	private final String relationalOperator;

	/**
	 * @param lowerLimit the lower limit, included unless the operator is ">"
	 * @param upperLimit the upper limit, included unless the operator is "<"
	 * @param relationalOperator one of the operator constants, or null for a closed interval
	 * @throws IllegalArgumentException when a limit is null, the operator is unknown, or a closed
	 *         interval has its lower limit above its upper limit
	 */
	public Range(T lowerLimit, T upperLimit, String relationalOperator) {
		if (lowerLimit == null || upperLimit == null) {
			throw new IllegalArgumentException("Range limits must not be null");
		}
		if (relationalOperator != null && !isRelationalOperator(relationalOperator)) {
			throw new IllegalArgumentException("Unknown relational operator: " + relationalOperator);
		}
		if (relationalOperator == null && lowerLimit.compareTo(upperLimit) > 0) {
			throw new IllegalArgumentException("Lower limit " + lowerLimit + " is greater than upper limit " + upperLimit);
		}
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.relationalOperator = relationalOperator;
	}

	public static boolean isRelationalOperator(String operator) {
		return EQUAL_TO.equals(operator) || GREATER_THAN_OR_EQUAL_TO.equals(operator) || GREATER_THAN.equals(operator)
				|| LESS_THAN_OR_EQUAL_TO.equals(operator) || LESS_THAN.equals(operator);
	}

	public T getLowerLimit() {
		return lowerLimit;
	}

	public T getUpperLimit() {
		return upperLimit;
	}

	/**
	 * "==", ">=", ">", "<=" or "<"; null for a closed interval.
	 */
	public String getRelationalOperator() {
		return relationalOperator;
	}

	/**
	 * Whether the value lies in this range. "==", ">=" and ">" compare with the lower limit, "<="
	 * and "<" with the upper limit, and a closed interval includes both limits. A number of another
	 * class than the limits (an Integer against a Long range, say) is compared by numeric value.
	 * Null is never contained.
	 */
	@SuppressWarnings({ "rawtypes" })
	public boolean contains(Comparable value) {
		if (value == null) {
			return false;
		}
		if (relationalOperator == null) {
			return compare(value, lowerLimit) >= 0 && compare(value, upperLimit) <= 0;
		}
		switch (relationalOperator) {
			case EQUAL_TO:
				return compare(value, lowerLimit) == 0;
			case GREATER_THAN_OR_EQUAL_TO:
				return compare(value, lowerLimit) >= 0;
			case GREATER_THAN:
				return compare(value, lowerLimit) > 0;
			case LESS_THAN_OR_EQUAL_TO:
				return compare(value, upperLimit) <= 0;
			default:
				return compare(value, upperLimit) < 0;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static int compare(Comparable value, Comparable limit) {
		if (value instanceof Number && limit instanceof Number && value.getClass() != limit.getClass()) {
			Number number = (Number) value;
			Number bound = (Number) limit;
			if (isDecimal(number) || isDecimal(bound)) {
				return Double.compare(number.doubleValue(), bound.doubleValue());
			}
			return Long.compare(number.longValue(), bound.longValue());
		}
		return value.compareTo(limit);
	}

	private static boolean isDecimal(Number number) {
		return number instanceof Double || number instanceof Float;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Range)) {
			return false;
		}
		Range<?> range = (Range<?>) other;
		return lowerLimit.equals(range.lowerLimit) && upperLimit.equals(range.upperLimit)
				&& Objects.equals(relationalOperator, range.relationalOperator);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lowerLimit, upperLimit, relationalOperator);
	}

	/**
	 * The configuration form: "1-10", or the operator and its bound, e.g. ">=5" or "<100".
	 */
	@Override
	public String toString() {
		if (relationalOperator == null) {
			return lowerLimit + "-" + upperLimit;
		}
		boolean upperBound = LESS_THAN_OR_EQUAL_TO.equals(relationalOperator) || LESS_THAN.equals(relationalOperator);
		return relationalOperator + (upperBound ? upperLimit : lowerLimit);
	}
}
