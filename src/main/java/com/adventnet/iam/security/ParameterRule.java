/*
 * The rule for one named value of a request or response: a query or form parameter, a header, a
 * cookie, a JSON key or array value, a raw body (inputstream, paramorstream, body), an uploaded
 * file's name, or one composition branch (schema). It is read once from its security XML element:
 * data type, regex (inline or the name of a declared regex), length and occurrence limits, numeric
 * ranges, enum/const/default values, split pattern, JSON template selection, location, examples,
 * descriptions and custom attributes. Numeric ranges and enum values are parsed at load time, so a
 * bad one fails the configuration. validateParamValue checks one value against the rule.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.api.Range;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.util.RangeUtil;
import com.zoho.security.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

public class ParameterRule {

	/**
	 * Where a request parameter is read from.
	 */
	public enum Location {
		/** The query string. */
		QUERY,
		/** The form-encoded or multipart body. */
		BODY
	}

	/** Marks the dynamic selection of a JSON template: {@code template="prefix.${key}"}. */
	private static final String TEMPLATE_PARAM_START = "${";

	/** Data types whose enum values and range limits are numbers. */
	private static final List<String> NUMERIC_TYPES = List.of("short", "int", "long", "float", "double");

	/** Whether a validated value is kept for the application; header rules switch it off. */
	boolean storeParameterValue = true;

	private final String tagName;
	private final String paramName;
	private final boolean paramNameInRegex;
	private final String dataType;
	private final String allowedValueRegex;
	private final Pattern allowedValuePattern;
	private final int minLength;
	private final int maxLength;
	private final int minOccurrences;
	private final String range;
	private final List<Range<?>> ranges;
	private final String enumValues;
	private final List<Comparable<?>> allowedValues;
	private final String constValue;
	private final String defaultValue;
	private final String split;
	private final Pattern splitPattern;
	private final String description;
	private final Example example;
	private final String exampleRef;
	private final List<Example> examples;
	private final String templateName;
	private final String jsonTemplate;
	private final String templateParam;
	private final String templatePrefix;
	private final String dynamicTemplateKeyRegex;
	private final boolean dynamicJSONTemplate;
	private final List<ParameterRule> compositionSchemas;
	private final Location location;
	private final Map<String, String> customAttributes;

	ParameterRule(Element element) {
		this(element, null);
	}

	/**
	 * Reads the rule from its element. Regex names and description references are resolved
	 * against {@code sfp} when one is given.
	 *
	 * @throws IAMSecurityException INVALID_CONFIGURATION, caused by a ConfigValidationException
	 *         that names the bad attribute
	 */
	ParameterRule(Element element, SecurityFilterProperties sfp) {
		this.tagName = element.getTagName();
		this.paramName = attr(element, "name");
		this.paramNameInRegex = "true".equalsIgnoreCase(element.getAttribute("name-regex"));
		this.dataType = attr(element, "type");
		this.allowedValueRegex = attr(element, "regex");
		this.constValue = attr(element, "const");
		this.defaultValue = attr(element, "default");
		this.split = attr(element, "split");
		this.exampleRef = attr(element, "example-ref");
		this.dynamicTemplateKeyRegex = attr(element, "dynamic-template-key-regex");
		this.dynamicJSONTemplate = "true".equalsIgnoreCase(element.getAttribute("dynamic-json-template"));
		this.customAttributes = Collections.unmodifiableMap(
				SecurityUtil.resolveCustomAttributes(element, SchemaRegistry.forElement(tagName), sfp));
		try {
			this.minLength = RuleSetParser.intAttribute(element, "min-len", 0);
			this.maxLength = RuleSetParser.intAttribute(element, "max-len", -1);
			// a raw body (inputstream, paramorstream) is made mandatory by non-empty="true"
			this.minOccurrences = RuleSetParser.intAttribute(element, "min-occurrences",
					"true".equalsIgnoreCase(element.getAttribute("non-empty")) ? 1 : 0);
			this.allowedValuePattern = compile(allowedValueRegex, "regex", sfp);
			this.splitPattern = compile(split, "split", null);
			this.range = attr(element, "range");
			this.ranges = parseRanges();
			this.enumValues = attr(element, "enum");
			this.allowedValues = parseEnumValues();
			this.location = parseLocation(attr(element, "location"));
		} catch (ConfigValidationException e) {
			throw new IAMSecurityException("INVALID_CONFIGURATION", e);
		}

		String template = attr(element, "template");
		int selector = template == null ? -1 : template.indexOf(TEMPLATE_PARAM_START);
		if (selector >= 0 && template.endsWith("}")) {
			// template="prefix.${key}": the value of JSON key 'key' names the template, under prefix
			String prefix = template.substring(0, selector);
			this.templatePrefix = StringUtil.emptyToNull(prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix);
			this.templateParam = template.substring(selector + TEMPLATE_PARAM_START.length(), template.length() - 1);
			this.templateName = null;
			this.jsonTemplate = null;
		} else {
			this.templatePrefix = null;
			this.templateParam = null;
			this.templateName = template;
			this.jsonTemplate = template;
		}

		this.description = describe(element, sfp);
		String exampleText = attr(element, "example");
		this.example = exampleText == null ? null : Example.builder().value(exampleText).build();
		List<Example> inlineExamples = new ArrayList<>();
		for (Element exampleElement : RuleSetParser.getChildNodesByTagName(element, "example")) {
			inlineExamples.add(Example.builder().value(exampleElement.getTextContent()).build());
		}
		this.examples = Collections.unmodifiableList(inlineExamples);

		List<ParameterRule> branches = new ArrayList<>();
		for (Element schema : RuleSetParser.getChildNodesByTagName(element, "schema")) {
			branches.add(new ParameterRule(schema, sfp));
		}
		this.compositionSchemas = Collections.unmodifiableList(branches);
	}

	private static String attr(Element element, String name) {
		return StringUtil.emptyToNull(element.getAttribute(name));
	}

	/**
	 * The inline description, or else the text registered under its description-ref.
	 */
	static String describe(Element element, SecurityFilterProperties sfp) {
		String inline = attr(element, "description");
		String ref = attr(element, "description-ref");
		if (inline != null || ref == null || sfp == null) {
			return inline;
		}
		Description registered = sfp.getDescriptionsRegistry().get(ref);
		return registered != null ? registered.getValue() : null;
	}

	/**
	 * Compiles a regex attribute; a value naming a declared regex takes that regex's pattern.
	 */
	private Pattern compile(String regex, String attribute, SecurityFilterProperties sfp) throws ConfigValidationException {
		if (regex == null) {
			return null;
		}
		RegexRule declared = sfp != null ? sfp.getRegexRule(regex) : null;
		if (declared != null) {
			return declared.getPattern();
		}
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, attribute, regex,
					subject() + " has a " + attribute + " that does not compile: " + e.getDescription(), e);
		}
	}

	private TypeDefinition.TYPE rangeType() {
		return TypeDefinition.TYPE.fromString(dataType).orElse(TypeDefinition.TYPE.UNKNOWN);
	}

	/**
	 * Parses each comma-separated range the way the catalog converter does. A range without a data
	 * type constrains nothing and is left unparsed.
	 */
	private List<Range<?>> parseRanges() throws ConfigValidationException {
		if (range == null || dataType == null) {
			return Collections.emptyList();
		}
		List<Range<?>> parsed = new ArrayList<>();
		for (String part : range.split(",")) {
			try {
				parsed.add(RangeUtil.createRange(part, rangeType()));
			} catch (WAFConfigurationException | NumberFormatException e) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "range", range,
						subject() + " of type " + dataType + " has an invalid range: "
								+ (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e);
			}
		}
		return Collections.unmodifiableList(parsed);
	}

	/**
	 * The enum values; numbers for a numeric data type.
	 */
	private List<Comparable<?>> parseEnumValues() throws ConfigValidationException {
		if (enumValues == null) {
			return Collections.emptyList();
		}
		boolean numeric = NUMERIC_TYPES.contains(dataType);
		List<Comparable<?>> values = new ArrayList<>();
		for (String value : enumValues.split(",")) {
			String trimmed = value.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			try {
				values.add(numeric ? new BigDecimal(trimmed) : trimmed);
			} catch (NumberFormatException e) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "enum", enumValues,
						subject() + " of type " + dataType + " lists the non-numeric enum value '" + trimmed + "'", e);
			}
		}
		return Collections.unmodifiableList(values);
	}

	private Location parseLocation(String value) throws ConfigValidationException {
		if (value == null) {
			return null;
		}
		try {
			return Location.valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "location", value,
					subject() + " has location '" + value + "'; use query or body");
		}
	}

	private String subject() {
		return "<" + tagName + (paramName != null ? " name=\"" + paramName + "\"" : "") + ">";
	}

	/**
	 * Checks one value against the rule: const and enum values, length limits, regex, the data
	 * type of a number or boolean, and numeric ranges.
	 *
	 * @param request the request the value came from, for the error details
	 * @param name the name the value was sent under
	 * @param value the value
	 * @param template the JSON template whose key or value the rule describes, or {@code null}
	 * @return the value, or the rule's default when the value is null
	 * @throws IAMSecurityException naming the broken constraint
	 */
	String validateParamValue(SecurityRequestWrapper request, String name, String value, JSONTemplateRule template) {
		if (value == null) {
			return defaultValue;
		}
		String code = violation(value);
		if (code != null) {
			String field = template != null ? template.getName() + "." + name : name;
			if (request == null) {
				throw new IAMSecurityException(code, null, null, null, Collections.singletonList(field));
			}
			throw new IAMSecurityException(code, request.getRequestURI(), request.getRemoteAddr(),
					request.getHeader("Referer"), Collections.singletonList(field));
		}
		return value;
	}

	private String violation(String value) {
		if (constValue != null && !constValue.equals(value)) {
			return "INVALID_VALUE";
		}
		if (minLength > 0 && value.length() < minLength) {
			return "LESS_THAN_MIN_LENGTH";
		}
		if (maxLength >= 0 && value.length() > maxLength) {
			return "MORE_THAN_MAX_LENGTH";
		}
		if (allowedValuePattern != null && !allowedValuePattern.matcher(value).matches()) {
			return "PATTERN_NOT_MATCHED";
		}
		Comparable<?> typed;
		try {
			typed = typedValue(value);
		} catch (NumberFormatException e) {
			return "INVALID_DATA_TYPE";
		}
		if (typed == null) {
			return "INVALID_DATA_TYPE";
		}
		try {
			if (!allowedValues.isEmpty() && !isAllowed(typed)) {
				return "INVALID_VALUE";
			}
		} catch (NumberFormatException e) {
			return "INVALID_DATA_TYPE";
		}
		if (!ranges.isEmpty() && ranges.stream().noneMatch(r -> r.contains(typed))) {
			return "OUT_OF_RANGE";
		}
		return null;
	}

	private boolean isAllowed(Comparable<?> typed) {
		for (Comparable<?> allowed : allowedValues) {
			if (allowed instanceof BigDecimal ? ((BigDecimal) allowed).compareTo(new BigDecimal(typed.toString())) == 0
					: allowed.equals(typed)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The value as its data type: a Long for whole numbers, a Double for decimals, a Boolean, or the
	 * text itself; {@code null} for a boolean that is neither true nor false.
	 */
	private Comparable<?> typedValue(String value) {
		if (dataType == null) {
			return value;
		}
		switch (dataType) {
			case "short":
			case "int":
			case "long":
				return Long.valueOf(value.trim());
			case "float":
			case "double":
				return Double.valueOf(value.trim());
			case "boolean":
				return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : null;
			default:
				return value;
		}
	}

	public String getParamName() {
		return paramName;
	}

	public boolean isParamNameInRegex() {
		return paramNameInRegex;
	}

	/** @return the declared data type, e.g. String, int, JSONObject, or {@code null} */
	public String getDataType() {
		return dataType;
	}

	/** @return the regex attribute as written: a pattern or the name of a declared regex */
	public String getAllowedValueRegex() {
		return allowedValueRegex;
	}

	/** @return the minimum length, 0 when unset */
	public int getMinLength() {
		return minLength;
	}

	/** @return the maximum length, negative when unset */
	public int getMaxLength() {
		return maxLength;
	}

	/** @return the minimum number of occurrences; 1 or more makes the value mandatory */
	public int getMinOccurrences() {
		return minOccurrences;
	}

	/** @return the comma-separated ranges as written */
	public String getRange() {
		return range;
	}

	/** @return the enum attribute as written */
	public String getEnumValues() {
		return enumValues;
	}

	/** @return the enum values, as BigDecimal for a numeric data type */
	public Collection<? extends Comparable<?>> getAllowedValues() {
		return allowedValues;
	}

	public String getConstValue() {
		return constValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getSplit() {
		return split;
	}

	public boolean isSplitDefined() {
		return splitPattern != null;
	}

	public Pattern getSplitPattern() {
		return splitPattern;
	}

	public String getDescription() {
		return description;
	}

	public Example getExample() {
		return example;
	}

	public String getExampleRef() {
		return exampleRef;
	}

	/** @return the {@code <example>} children, in document order */
	public List<Example> getExamples() {
		return examples;
	}

	/** @return the fixed JSON template the value follows, or {@code null} */
	public String getTemplateName() {
		return templateName;
	}

	/** @return the JSON template the value is loaded with, or {@code null} under dynamic selection */
	public String getJSONTemplate() {
		return jsonTemplate;
	}

	/** @return the JSON key whose value selects the template, or {@code null} */
	public String getTemplateParam() {
		return templateParam;
	}

	/** @return the namespace of the selectable templates, or {@code null} */
	public String getTemplatePrefix() {
		return templatePrefix;
	}

	public String getDynamicTemplateKeyRegex() {
		return dynamicTemplateKeyRegex;
	}

	public boolean isDynamicJSONTemplate() {
		return dynamicJSONTemplate;
	}

	public boolean hasCompositionSchemas() {
		return !compositionSchemas.isEmpty();
	}

	/** @return the {@code <schema>} branches, one of which the value must satisfy */
	public List<ParameterRule> getCompositionSchemas() {
		return compositionSchemas;
	}

	public Optional<Location> getLocation() {
		return Optional.ofNullable(location);
	}

	/** @return the attributes the framework schema does not define, by declared name */
	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	@Override
	public String toString() {
		return subject() + (dataType != null ? " type=" + dataType : "");
	}
}
