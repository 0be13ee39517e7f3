/*
 * Reference lists and regex references of string conditions, read through the first-commit
 * StringConditionSchema: a JSON-format list accepts an array or JSON array text and rejects comma
 * text, operators match case-insensitively, and a malformed regex is rejected.
 */
package com.zoho.security.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.rule.condition.schema.CompareConditionSchema;
import com.zoho.security.rule.condition.schema.StringConditionSchema;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigAttributeTypeTest {

	/**
	 * Schema allowing only IN and REGEX_MATCH, so any other operator, such as contains, is
	 * rejected by every read below.
	 */
	private static final StringConditionSchema JSON_LISTS = StringConditionSchema.builder()
			.operator(Operator.IN, Operator.REGEX_MATCH).build();

	/**
	 * OPERATOR is an attribute object, so its name is taken with getAttributeName, while REFERENCE
	 * is used as the key as it stands.
	 */
	private static DataFormat<?> condition(String operator, Object reference) {
		DataFormat<?> data = FormatFactory.MAP.newInstance();
		data.put(CompareConditionSchema.OPERATOR.getAttributeName(), operator);
		data.put(CompareConditionSchema.REFERENCE, reference);
		return data;
	}

	@Test
	void jsonFormatReferenceListsAndOperators() throws Exception {
		// The lower-kebab text regex-match resolves to REGEX_MATCH.
		assertEquals(Operator.REGEX_MATCH, JSON_LISTS.getValidOperator(condition("regex-match", "x")));
		assertEquals(Set.of("a", "b"), JSON_LISTS.getValidReferenceSet(condition("in", List.of("a", "b"))));
		assertEquals(Set.of("a", "b"), JSON_LISTS.getValidReferenceSet(condition("in", "[\"a\", \"b\"]")));

		assertThrows(ConfigValidationException.class, () -> JSON_LISTS.getValidReferenceSet(condition("in", "a,b")));
		assertThrows(ConfigValidationException.class, () -> JSON_LISTS.getValidOperator(condition("contains", "x")));
		// An array nested inside the list is rejected rather than flattened.
		assertThrows(ConfigValidationException.class, () -> JSON_LISTS.getValidReferenceSet(condition("in", "[\"a\", [\"b\"]]")));
	}

	@Test
	void regexReferencesAndLimits() throws Exception {
		assertEquals("[a-z]+", JSON_LISTS.getValidRegexReference(condition("regex-match", "[a-z]+")).pattern());
		// The failure names REFERENCE as its attribute, so the message points at the reference
		// field rather than at the operator.
		ConfigValidationException malformed = assertThrows(ConfigValidationException.class,
				() -> JSON_LISTS.getValidRegexReference(condition("regex-match", "[a-")));
		assertEquals(CompareConditionSchema.REFERENCE, malformed.getAttributeName());

		DataFormat<?> limits = condition("regex-match", "a");
		// An explicit 500 reads back as a long; with no limit given, the default is 1000000.
		limits.put(StringConditionSchema.REGEX_MAX_ITERATION_LIMIT.getAttributeName(), 500);
		assertEquals(500L, JSON_LISTS.getValidRegexMaxIterationFrom(limits));
		assertEquals(1000000L, JSON_LISTS.getValidRegexMaxIterationFrom(condition("regex-match", "a")));
		// A timeout of zero, given here as text, is rejected.
		limits.put(StringConditionSchema.REGEX_TIMEOUT_IN_MILLIS.getAttributeName(), "0");
		assertThrows(ConfigValidationException.class, () -> JSON_LISTS.getValidRegexTimeoutFrom(limits));
	}
}
