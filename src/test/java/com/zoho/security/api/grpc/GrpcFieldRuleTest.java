/*
 * gRPC field rules read from configuration data: their "range" becomes a list of Ranges through
 * RangeUtil (checked here as GrpcMessageValidator checks a value: inside any range passes), and
 * their "regex" becomes a string REGEX_MATCH condition.
 */
package com.zoho.security.api.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.api.Range;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.Value;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import org.junit.jupiter.api.Test;

class GrpcFieldRuleTest {

	/**
	 * Builds the map-format data a configuration would hold, with name "f", the given type and one
	 * attribute; the GrpcFieldRule constructor is where a bad range or regex raises
	 * ConfigValidationException.
	 */
	private static GrpcFieldRule field(String type, String attribute, String value) throws ConfigValidationException {
		DataFormat<?> data = FormatFactory.MAP.newInstance();
		data.put("name", "f");
		data.put("type", type);
		data.put(attribute, value);
		return new GrpcFieldRule(data);
	}

	/**
	 * A value passes when any parsed range contains it, so a rule with no ranges rejects every
	 * value; raw types are used because each rule's ranges compare a different Comparable type.
	 */
	@SuppressWarnings("rawtypes")
	private static boolean inRange(GrpcFieldRule rule, Comparable value) {
		for (Range range : rule.getRanges()) {
			if (range.contains(value)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void rangesAreAUnionOfClosedAndRelationalBounds() throws Exception {
		// Two comma-separated parts, with a space after the comma: the closed range 0 to 17 and
		// the open-ended ">=65". The ranges keep their written order, so index 1 below is ">=65".
		GrpcFieldRule age = field("int", "range", "0-17, >=65");
		assertTrue(inRange(age, 0) && inRange(age, 17) && inRange(age, 65) && inRange(age, Integer.MAX_VALUE));
		assertFalse(inRange(age, -1) || inRange(age, 18) || inRange(age, 64));
		Range<?> atLeast = age.getRanges().get(1);
		assertEquals(">=", atLeast.getRelationalOperator());
		assertEquals(65, atLeast.getLowerLimit());

		// "<=100" has no lower end and reaches Long.MIN_VALUE, while "==200" admits only 200,
		// which leaves 101 to 199 outside both.
		GrpcFieldRule id = field("long", "range", "<=100,==200");
		assertTrue(inRange(id, 100L) && inRange(id, 200L) && inRange(id, Long.MIN_VALUE));
		assertFalse(inRange(id, 101L) || inRange(id, 199L));

		// The hyphen also separates two negative bounds, giving the closed range -10 to -1, so 0
		// lies outside it.
		GrpcFieldRule delta = field("int", "range", "-10--1");
		assertTrue(inRange(delta, -10) && inRange(delta, -1));
		assertFalse(inRange(delta, 0));

		// ">" and "<" are strict, so the bounds 0.5 and -0.5 themselves fail, as does 0.0 between
		// them.
		GrpcFieldRule ratio = field("double", "range", ">0.5,<-0.5");
		assertTrue(inRange(ratio, 0.75) && inRange(ratio, -0.75));
		assertFalse(inRange(ratio, 0.5) || inRange(ratio, -0.5) || inRange(ratio, 0.0));
	}

	@Test
	void invalidRangesAreConfigurationErrors() {
		// Refused in turn: a range on a string type, reversed bounds, a non-numeric bound, an
		// operator with no value and a NaN bound.
		assertThrows(ConfigValidationException.class, () -> field("string", "range", "1-10"));
		assertThrows(ConfigValidationException.class, () -> field("int", "range", "10-1"));
		assertThrows(ConfigValidationException.class, () -> field("int", "range", "1-ten"));
		assertThrows(ConfigValidationException.class, () -> field("int", "range", ">="));
		assertThrows(ConfigValidationException.class, () -> field("float", "range", "0-NaN"));
	}

	@Test
	void regexBecomesAWholeValueMatchCondition() throws Exception {
		// The match covers the whole value, so the trailing " 1" fails the character class even
		// though "New York" alone matches.
		GrpcFieldRule city = field("string", "regex", "[A-Za-z ]+");
		assertTrue(city.getCondition().evaluate(new Value("New York")));
		assertFalse(city.getCondition().evaluate(new Value("New York 1")));
	}
}
