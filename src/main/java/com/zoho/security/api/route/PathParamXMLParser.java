/*
 * Turns pathparam XML elements into validated PathParam objects, failing with
 * ConfigValidationException on the first bad element. For each element it validates the name and
 * resolves exactly one of regex, regex-ref or enum into a StringCondition built against
 * SCHEMA_PROVIDER. It then checks catch-all, which needs a regex condition, and max-segments,
 * which needs catch-all, before filling a PathParam.Builder. The regexRules map must already hold
 * every name that a regex-ref uses. The list overloads collect results by name and reject any name
 * already in the target map.
 */
package com.zoho.security.api.route;

import static com.zoho.security.config.error.ConfigValidationErrorCode.CONFIG_VALUE_MISSING;
import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.adventnet.iam.security.RegexRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.config.ConfigAttributeType;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.rule.condition.CompareCondition;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.rule.condition.StringCondition;
import com.zoho.security.rule.condition.schema.CompareConditionSchemaProvider;
import com.zoho.security.rule.condition.schema.StringConditionSchema;
import com.zoho.security.rule.error.RuleException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * XML parsing and mapping to config model for path parameter.
 */
public class PathParamXMLParser {

	public final static String PATHPARAM_ELEM = "pathparam";
	public final static String PATHPARAMS_ELEM = "pathparams";
	public final static String ATTR_NAME = "name";
	public final static String ATTR_REGEX = "regex";
	public final static String ATTR_REGEX_REF = "regex-ref";
	public final static String ATTR_ENUM = "enum";
	public final static String ATTR_CATCH_ALL = "catch-all";
	public final static String ATTR_TIMEOUT = "timeout";
	public final static String ATTR_ITERATION = "iteration";
	public final static String ATTR_MAX_SEG = "max-segments";
	static final String ATTR_DESCRIPTION = "description";
	static final String ATTR_DESCRIPTION_REF = "description-ref";
	static final String ATTR_EXAMPLE = "example";

	/**
	 * Type tag written into every condition's data; all path-param conditions are string
	 * comparisons.
	 */
	private static final String TYPE_STRING = "STRING";

	/**
	 * A declared path-param must specify exactly one of these condition attributes.
	 */
	enum ConditionAttr {
		REGEX(ATTR_REGEX),
		REGEX_REF(ATTR_REGEX_REF),
		ENUM(ATTR_ENUM);

		final String attr;

		ConditionAttr(String attr) {
			this.attr = attr;
		}
	}

	/**
	 * The schema governing the path-param condition: a string condition using either {@code IN} (enum) or
	 * {@code REGEX_MATCH} (regex), whose reference is read as a comma separated collection.
	 */
	static final CompareConditionSchemaProvider SCHEMA_PROVIDER = CompareConditionSchemaProvider.builder()
			.withStringSchema((StringConditionSchema) StringConditionSchema.builder()
					.operator(Operator.IN, Operator.REGEX_MATCH)
					.referenceCollectionFormat(ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat.CSV)
					.build()
			).build();

	/**
	 * Parses raw xml values.
	 */
	static PathParam parse(Element typeElement, Map<String, RegexRule> regexRules) throws ConfigValidationException {
		// Order matters: the condition must exist before catch-all is checked against its
		// operator, and catch-all must be known before max-segments can be checked.
		String name = validatePathParamName(typeElement.getAttribute(ATTR_NAME));
		StringCondition condition = parseCondition(name, typeElement, regexRules);
		boolean isCatchAll = validateCatchAll(typeElement.getAttribute(ATTR_CATCH_ALL), condition);
		int maxSegments = validateMaxSegments(typeElement.getAttribute(ATTR_MAX_SEG), isCatchAll);

		PathParam.Builder builder = new PathParam.Builder();
		builder.name(name);
		builder.condition(condition);
		builder.catchAll(isCatchAll);
		builder.maxSegments(maxSegments);
		// DOM getAttribute returns an empty string for an absent attribute, so absent and empty
		// values both pass through emptyToNull here.
		builder.description(StringUtil.emptyToNull(typeElement.getAttribute(ATTR_DESCRIPTION)));
		builder.descriptionRef(StringUtil.emptyToNull(typeElement.getAttribute(ATTR_DESCRIPTION_REF)));
		builder.example(StringUtil.emptyToNull(typeElement.getAttribute(ATTR_EXAMPLE)));
		// Reads the regex from the element again; for an enum parameter neither regex attribute is
		// set, so this gives null.
		builder.regex(declaredRegex(typeElement, regexRules));
		// Only an enum builds an IN condition that carries values; regex parameters keep the
		// builder's empty default set.
		if (condition instanceof StringCondition.InCondition) {
			builder.enumValues(((StringCondition.InCondition) condition).getReferences());
		}
		return builder.build();
	}

	/**
	 * Returns the literal regex this path-param describes, as a static property of the config: the inline
	 * {@code regex} attribute, or — for a {@code regex-ref} — the value of the declared named regex. {@code null} for
	 * {@code enum}-based path-params, which have no regex.
	 */
	private static String declaredRegex(Element typeElement, Map<String, RegexRule> regexRules) {
		String regexRef = typeElement.getAttribute(ATTR_REGEX_REF);
		// resolveConditionAttr has already allowed at most one condition attribute, so checking
		// regex-ref first can never hide an inline regex.
		if (WAFCommonUtil.isValid(regexRef)) {
			return regexRules.get(regexRef).getValue(); // parseCondition guarantees it exists
		}
		return StringUtil.emptyToNull(typeElement.getAttribute(ATTR_REGEX));
	}

	/**
	 * Parse the <code>pathparam</code> elements into a new map keyed by path-param name
	 * 
	 * @param elements List of elements to parse
	 * @param regexRules Named regexes that a <code>regex-ref</code> may refer to
	 * @return The parsed path-params by name
	 * @throws ConfigValidationException If an element is invalid or a name is duplicated
	 */
	public static Map<String, PathParam> parse(List<Element> elements, Map<String, RegexRule> regexRules) throws ConfigValidationException {
		// A HashMap, so iterating the result does not follow the order of the elements.
		Map<String, PathParam> result = new HashMap<>();
		parse(elements, result, regexRules);
		return result;
	}

	/**
	 * Parse the path params elements and put into the given map
	 *
	 * @param elements List of elements to parse
	 * @param target   Target map to put the parsed <code>PathParam</code> into
	 * @throws ConfigValidationException If the name is duplicate with existing
	 */
	public static void parse(List<Element> elements, Map<String, PathParam> target, Map<String, RegexRule> regexRules) throws ConfigValidationException {
		for (Element elem : elements) {
			// Each element is fully validated before the duplicate check, so an element that is
			// both invalid and duplicated reports its validation error.
			PathParam pathParam = parse(elem, regexRules);
			// Checks the target as it stands, so a name already in the caller's map also fails.
			// Entries added before the failing element stay in the target.
			if (target.containsKey(pathParam.getName())) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", pathParam.getName(), "Duplicate <pathparam> name");
			}
			target.put(pathParam.getName(), pathParam);
		}
	}

	/**
	 * Used with matches(), so the whole name must fit: 'user_id1' passes, while 'user-id' and 'a
	 * b' are rejected.
	 */
	private static final Pattern PATH_PARAM_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");

	private static String validatePathParamName(String name) throws ConfigValidationException {
		if (!WAFCommonUtil.isValid(name)) {
			throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "PathParam should contain the attribute name");
		}
		if (!PATH_PARAM_NAME_PATTERN.matcher(name).matches()) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", name, "Path-param name must contain only alphanumeric characters and underscore [a-zA-Z0-9_]");
		}
		return name;
	}
	
	private static boolean validateCatchAll(String value, StringCondition condition) throws ConfigValidationException {
		// parseBoolean is true only for 'true' in any letter case. Absent, empty or other text
		// such as 'yes' means not catch-all rather than an error.
		boolean isCatchAll = Boolean.parseBoolean(value);
		// REGEX_MATCH is the operator for both regex and regex-ref, so either may be catch-all and
		// only enum is refused.
		if (isCatchAll && condition.getOperator() != Operator.REGEX_MATCH) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", ATTR_ENUM, "Catch-all path parameters must use '" + ATTR_REGEX + "' or '" + ATTR_REGEX_REF + "', not '" + ATTR_ENUM + "'");
		}
		return isCatchAll;
	}

	private static int validateMaxSegments(String maxSegmentsStr, boolean isCatchAll) throws ConfigValidationException {
		boolean hasMaxSegments = WAFCommonUtil.isValid(maxSegmentsStr);
		// Returned as -1 when the attribute is absent; PathParam turns that into the default for a
		// catch-all and into 1 otherwise.
		int maxSegments = -1;
		if (hasMaxSegments) {
			try {
				// Parsing comes before the catch-all check, so a non-numeric value is reported as
				// such even on a non-catch-all parameter.
				maxSegments = Integer.parseInt(maxSegmentsStr);
			} catch (NumberFormatException e) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, ATTR_MAX_SEG, maxSegmentsStr, "Invalid numeric value for max-segments");
			}
			if (!isCatchAll) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", ATTR_MAX_SEG, "Non-catch-all path param should not contain max-segments");
			}
			// Accepts only values of 2 or more, so '1', '0' and negatives, including '-1', are
			// rejected here rather than being read as unset.
			if (maxSegments <= 1) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, ATTR_MAX_SEG, maxSegmentsStr, "Max number of segments must be greater than 1 (omit the attribute to use the default)");
			}
		}
		return maxSegments;
	}

	/**
	 * Resolves the path-param's condition from the condition attribute it declares ({@code regex},
	 * {@code regex-ref} or {@code enum}).
	 *
	 * <p>Each segment is matched against a <i>single path segment</i> (no {@code '/'}), therefore any declared
	 * pattern can never match across a {@code '/'}:
	 * <ul>
	 *   <li><b>regex / regex-ref</b> — a bounding timeout and max-iteration-limit are attached, defaulting to the
	 *       configured pattern-matcher limits, and overridable per-parameter on {@code regex} (via
	 *       {@code timeout}/{@code iteration}) and per-named-regex on {@code regexes}.</li>
	 *   <li><b>enum</b> — the values form a closed set matched via {@link Operator#IN IN}; no timeout/iteration.</li>
	 * </ul>
	 */
	private static StringCondition parseCondition(String name, Element typeElement, Map<String, RegexRule> regexRules) throws ConfigValidationException {
		ConditionAttr conditionAttr = resolveConditionAttr(name, typeElement);
		String timeoutStr = typeElement.getAttribute(ATTR_TIMEOUT);
		String iterationStr = typeElement.getAttribute(ATTR_ITERATION);
		// timeout and iteration are per-parameter overrides only for an inline regex. A regex-ref
		// takes its limits from the named regex and an enum has none, so setting them there is an
		// error.
		if (conditionAttr != ConditionAttr.REGEX && (WAFCommonUtil.isValid(timeoutStr) || WAFCommonUtil.isValid(iterationStr))) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", conditionAttr.attr, "'" + conditionAttr.attr + "' path-param '" + name + "' must not specify timeout or iteration");
		}
		switch (conditionAttr) {
			case REGEX:
				return inlineRegexCondition(name, typeElement.getAttribute(ATTR_REGEX), timeoutStr, iterationStr);
			case REGEX_REF:
				return regexRefCondition(name, typeElement.getAttribute(ATTR_REGEX_REF), regexRules);
			case ENUM:
				return enumCondition(name, typeElement.getAttribute(ATTR_ENUM));
			default:
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", conditionAttr.attr, "PathParam '" + name + "' has unhandled condition attribute '" + conditionAttr.attr + "'");
		}
	}

	/**
	 * Validates that the path-param declares exactly one of {@code regex}, {@code regex-ref} or {@code enum}.
	 */
	private static ConditionAttr resolveConditionAttr(String name, Element typeElement) throws ConfigValidationException {
		ConditionAttr found = null;
		// Scans all three attributes without stopping early, so two present attributes fail with
		// the 'exactly one' error and none present fails as missing.
		for (ConditionAttr conditionAttr : ConditionAttr.values()) {
			if (WAFCommonUtil.isValid(typeElement.getAttribute(conditionAttr.attr))) {
				if (found != null) {
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", name, "PathParam '" + name + "' must specify exactly one of '" + ATTR_REGEX + "', '" + ATTR_REGEX_REF + "' or '" + ATTR_ENUM + "'");
				}
				found = conditionAttr;
			}
		}
		if (found == null) {
			throw new ConfigValidationException(CONFIG_VALUE_MISSING, "pathparam", name, "PathParam '" + name + "' must specify one of '" + ATTR_REGEX + "', '" + ATTR_REGEX_REF + "' or '" + ATTR_ENUM + "'");
		}
		return found;
	}

	/**
	 * Inline {@code regex}: validate and compile against a bounding timeout/iteration limit (per-parameter
	 * {@code timeout}/{@code iteration}, else the configured pattern-matcher limits).
	 */
	private static StringCondition inlineRegexCondition(String name, String regex, String timeoutStr, String iterationStr) throws ConfigValidationException {
		rejectSlash(name, regex, "value");
		// A per-parameter value goes through as the raw string, so turning it into a number is
		// left to condition creation. Only when it is absent does the configured default apply,
		// and a non-positive default gives null.
		Object timeout = WAFCommonUtil.isValid(timeoutStr) ? timeoutStr
				: configuredLimit(SecurityFilterProperties.getPatternMatcherTimeoutInMillis());
		Object iteration = WAFCommonUtil.isValid(iterationStr) ? iterationStr
				: configuredLimit(SecurityFilterProperties.getPatternMatcherMaxIterationCount());
		return createCondition(ConditionAttr.REGEX, regex, timeout, iteration);
	}

	/**
	 * {@code regex-ref}: resolve the name from {@code regexes} and compile with the regex's declared
	 * limits, falling back to the configured pattern-matcher limits for any dimension the regex doesn't declare.
	 */
	private static StringCondition regexRefCondition(String name, String refName, Map<String, RegexRule> regexRules) throws ConfigValidationException {
		// A null regexRules map is treated like an unknown name, so every regex-ref fails when no
		// named regexes were supplied.
		RegexRule rule = regexRules != null ? regexRules.get(refName) : null;
		if (rule == null) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", refName, "PathParam '" + name + "' references unknown regex '" + refName + "'; declare it in <regexes> before this path-param");
		}
		String regex = rule.getValue();
		rejectSlash(name, regex, "referenced regex '" + refName + "' (" + regex + ")");
		// A named regex's limit counts only when it is positive. 0 or less falls back to the
		// configured default: a rule with timeout 0 and a configured 500 ms gets 500.
		Object timeout = rule.getTimeOut() > 0 ? Integer.valueOf(rule.getTimeOut()) : configuredLimit(SecurityFilterProperties.getPatternMatcherTimeoutInMillis());
		Object iteration = rule.getIterationCount() > 0 ? Integer.valueOf(rule.getIterationCount()) : configuredLimit(SecurityFilterProperties.getPatternMatcherMaxIterationCount());
		return createCondition(ConditionAttr.REGEX_REF, regex, timeout, iteration);
	}

	/**
	 * {@code enum}: a closed set matched via {@code IN}; values must not contain {@code '/'} since each
	 * segment is matched individually and so such a value can never match.
	 */
	private static StringCondition enumCondition(String name, String enumCsv) throws ConfigValidationException {
		// Checks the raw CSV text, so a slash in any single value rejects the whole list, for
		// example 'a,b/c'.
		rejectSlash(name, enumCsv, "value");
		return createCondition(ConditionAttr.ENUM, enumCsv, null, null);
	}

	/**
	 * The configured default only when set to a positive value, else {@code null} (unbounded).
	 */
	private static Integer configuredLimit(int configured) {
		// For example, 0 or -1 gives null, which toConditionData treats as no limit by leaving the
		// attribute out.
		return configured > 0 ? configured : null;
	}

	/**
	 * Each path segment is matched individually, so a pattern containing {@code '/'} can never match anything.
	 */
	private static void rejectSlash(String name, String value, String describedAs) throws ConfigValidationException {
		// Any '/' in the text fails, including one inside a character class or escaped as '\/',
		// because this is a plain character search.
		if (value.indexOf('/') >= 0) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", value, "Path-param '" + name + "' " + describedAs + " must not contain '/' (each path segment is matched individually, so '/' can never match)");
		}
	}
	
	/**
	 * Creates the static condition matching the path-param's type.
	 */
	static StringCondition createCondition(ConditionAttr conditionAttr, String value, Object regexTimeout, Object regexMaxIter) throws ConfigValidationException {
		try {
			// The cast relies on SCHEMA_PROVIDER configuring only a string schema.
			CompareCondition<?> condition = CompareCondition.newInstance(SCHEMA_PROVIDER, toConditionData(conditionAttr, value, regexTimeout, regexMaxIter));
			return (StringCondition) condition;
		} catch (RuleException e) {
			// Any RuleException from condition creation is rewrapped with the original kept as the
			// cause.
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "pathparam", conditionAttr.attr, "Failed to create condition", e);
		}
	}

	/**
	 * Converts the condition attributes into a DataFormat to create the condition.
	 */
	static DataFormat<?> toConditionData(ConditionAttr conditionAttr, String value, Object regexTimeout, Object regexMaxIter) {
		// Keys are the schema's attribute names, except REFERENCE, a literal key that
		// PathParam.getReference reads back.
		DataFormat<?> data = FormatFactory.MAP.newInstance();
		data.put(StringConditionSchema.TYPE_2.getAttributeName(), TYPE_STRING);
		// Only ENUM maps to IN; both REGEX and REGEX_REF map to REGEX_MATCH, which
		// validateCatchAll relies on.
		data.put(StringConditionSchema.OPERATOR.getAttributeName(), conditionAttr == ConditionAttr.ENUM ? Operator.IN.name() : Operator.REGEX_MATCH.name());
		data.put("REFERENCE", value);
		// Matching is always case-sensitive, because no attribute can change this flag.
		data.put(StringConditionSchema.IGNORE_CASE.getAttributeName(), false);
		// Null limits are left out rather than stored, so the schema's handling of an unset limit
		// applies.
		if (regexTimeout != null) {
			data.put(StringConditionSchema.REGEX_TIMEOUT_IN_MILLIS.getAttributeName(), regexTimeout);
		}
		if (regexMaxIter != null) {
			data.put(StringConditionSchema.REGEX_MAX_ITERATION_LIMIT.getAttributeName(), regexMaxIter);
		}
		return data;
	}

}
