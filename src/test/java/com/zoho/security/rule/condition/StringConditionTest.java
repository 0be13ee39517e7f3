/*
 * String conditions built the way configuration code builds them: a schema provider over a string
 * schema, condition data with TYPE, OPERATOR, REFERENCE and IGNORE_CASE, and
 * CompareCondition.newInstance; then evaluated on a plain string Value.
 */
package com.zoho.security.rule.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.config.ConfigAttributeType;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.Value;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;
import com.zoho.security.rule.condition.schema.CompareConditionSchema;
import com.zoho.security.rule.condition.schema.CompareConditionSchemaProvider;
import com.zoho.security.rule.condition.schema.StringConditionSchema;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class StringConditionTest {

	/**
	 * Permits seven operators and ignore-case, and reads a collection reference as CSV, so the
	 * reference 'GET,POST' for IN becomes the two values GET and POST.
	 */
	private static final CompareConditionSchemaProvider ALL_OPERATORS = CompareConditionSchemaProvider.builder()
			.withStringSchema((StringConditionSchema) StringConditionSchema.builder()
					.operator(Operator.EQUAL_TO, Operator.IN, Operator.CONTAINS, Operator.STARTS_WITH,
							Operator.ENDS_WITH, Operator.REGEX_FIND, Operator.REGEX_MATCH)
					.allowIgnoreCase()
					.referenceCollectionFormat(ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat.CSV)
					.build())
			.build();

	/** Regex match only and case-sensitive only, as the gRPC field rules configure it. */
	private static final CompareConditionSchemaProvider REGEX_ONLY = CompareConditionSchemaProvider.builder()
			.withStringSchema(StringConditionSchema.builder().operator(Operator.REGEX_MATCH).build())
			.build();

	/**
	 * When type is null the TYPE key is left out entirely, not stored as null. IGNORE_CASE is
	 * written even when false, so every condition carries the key.
	 */
	private static DataFormat<?> data(String type, Operator operator, String reference, boolean ignoreCase) {
		DataFormat<?> data = FormatFactory.MAP.newInstance();
		if (type != null) {
			data.put(CompareConditionSchema.TYPE_2.getAttributeName(), type);
		}
		data.put(CompareConditionSchema.OPERATOR.getAttributeName(), operator.name());
		data.put(CompareConditionSchema.REFERENCE, reference);
		data.put(StringConditionSchema.IGNORE_CASE.getAttributeName(), ignoreCase);
		return data;
	}

	/**
	 * The quotes keep 'GET,POST' as one column. The rows show that IN compares each value exactly
	 * unless ignoreCase is set, and that PUT fails even with ignoreCase because it is not in the
	 * list. "ample.com" fails ENDS_WITH because it is shorter than the reference. REGEX_MATCH
	 * needs the whole input to match, so "abc1" fails, while REGEX_FIND accepts any matching
	 * substring, so "12ab34" passes.
	 */
	@ParameterizedTest(name = "{0} \"{1}\" ignoreCase={2} on \"{3}\" -> {4}")
	@CsvSource({
		"EQUAL_TO,    Admin,       false, Admin,            true",
		"EQUAL_TO,    Admin,       false, admin,            false",
		"EQUAL_TO,    Admin,       true,  aDMIN,            true",
		"IN,          'GET,POST',  false, POST,             true",
		"IN,          'GET,POST',  false, post,             false",
		"IN,          'GET,POST',  true,  post,             true",
		"IN,          'GET,POST',  true,  PUT,              false",
		"CONTAINS,    min,         false, ADMIN,            false",
		"CONTAINS,    min,         true,  ADMIN,            true",
		"STARTS_WITH, /api,        false, /API/items,       false",
		"STARTS_WITH, /api,        true,  /API/items,       true",
		"ENDS_WITH,   example.com, false, Host.EXAMPLE.com, false",
		"ENDS_WITH,   example.com, true,  Host.EXAMPLE.com, true",
		"ENDS_WITH,   example.com, true,  ample.com,        false",
		"REGEX_MATCH, [a-z]+,      false, abc,              true",
		"REGEX_MATCH, [a-z]+,      false, abc1,             false",
		"REGEX_MATCH, [a-z]+,      true,  ABC,              true",
		"REGEX_FIND,  [a-z]+,      false, 12ab34,           true",
		"REGEX_FIND,  [a-z]+,      false, 1234,             false",
		"REGEX_FIND,  [a-z]+,      true,  12AB34,           true",
	})
	void operatorAndCaseMode(Operator operator, String reference, boolean ignoreCase, String input, boolean expected)
			throws Exception {
		// The type "STRING" selects the provider's string schema, which then checks the operator
		// and the case mode.
		CompareCondition<TypeDefinition> condition = CompareCondition.newInstance(ALL_OPERATORS,
				data("STRING", operator, reference, ignoreCase));
		assertEquals(operator, condition.getOperator());
		assertEquals(expected, condition.evaluate(new Value(input)));
	}

	@Test
	void configurationTheSchemaDoesNotAllowIsRejected() {
		// An operator outside the allowed set, ignore-case where only case-sensitive is allowed, a
		// type with no schema, and a missing type.
		assertThrows(ConfigValidationException.class,
				() -> CompareCondition.newInstance(REGEX_ONLY, data("STRING", Operator.EQUAL_TO, "a", false)));
		// REGEX_ONLY never calls allowIgnoreCase, so ignoreCase true is refused even when it is
		// written as an explicit value.
		assertThrows(ConfigValidationException.class,
				() -> CompareCondition.newInstance(REGEX_ONLY, data("STRING", Operator.REGEX_MATCH, "a+", true)));
		// The provider holds only a string schema, so "DOMAIN" finds no schema.
		assertThrows(ConfigValidationException.class,
				() -> CompareCondition.newInstance(REGEX_ONLY, data("DOMAIN", Operator.REGEX_MATCH, "a+", false)));
		assertThrows(ConfigValidationException.class,
				() -> CompareCondition.newInstance(REGEX_ONLY, data(null, Operator.REGEX_MATCH, "a+", false)));
	}

	@Test
	void regexOverItsIterationBudgetFailsEvaluation() throws Exception {
		// Against a long run of a's ending in c, the nested .* in (.*a){12} backtracks through a
		// great many splits before the match fails, far more than the limit allows.
		DataFormat<?> data = data("STRING", Operator.REGEX_MATCH, "(.*a){12}", false);
		// The limit is put into the data before newInstance, so it becomes part of this condition.
		data.put(StringConditionSchema.REGEX_MAX_ITERATION_LIMIT.getAttributeName(), 1000L);
		CompareCondition<TypeDefinition> condition = CompareCondition.newInstance(REGEX_ONLY, data);

		// The exception carries the condition that failed, so the caller can tell which rule could
		// not be evaluated.
		ConditionEvaluationException e = assertThrows(ConditionEvaluationException.class,
				() -> condition.evaluate(new Value("aaaaaaaaaaaaaaaaaaaaaaaaaaaaac")));
		assertEquals(condition, e.getCondition());
		// The condition stays usable after the failure; a short input with no 'a' stays within the
		// budget and simply does not match.
		assertEquals(false, condition.evaluate(new Value("xyz")));
	}
}
