/*
 * One <jsontemplate> of a security XML file: the rules for the keys of a JSON object (by exact name
 * or by name regex) and for the elements of a JSON array (one <value> rule for every element, or
 * rules for index ranges such as index="0-2"). continue-onerror lets several index rules be tried
 * for one element. Parameters, bodies and other templates refer to a template by its name.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.CONFIG_VALUE_MISSING;
import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.api.Range;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.util.RangeUtil;
import com.zoho.security.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class JSONTemplateRule {

	private final String name;
	private final Map<String, ParameterRule> keyValueRule = new LinkedHashMap<>();
	private final Map<String, ParameterRule> paramNameRegexKeyValueRule = new LinkedHashMap<>();
	private final Map<Range<?>, ParameterRule> jsonArrayIndexMap = new LinkedHashMap<>();
	private ParameterRule jsonArrayRule;
	private final boolean continueOnError;
	private final Map<String, String> customAttributes;

	/**
	 * Reads a {@code <jsontemplate name continue-onerror>} with its {@code <key>} and
	 * {@code <value>} children.
	 *
	 * @throws ConfigValidationException when the name is missing, an index is not a range, or two
	 *         keys or two index-less values repeat
	 */
	JSONTemplateRule(Element template, SecurityFilterProperties sfp) throws ConfigValidationException {
		this.name = StringUtil.emptyToNull(template.getAttribute("name"));
		if (name == null) {
			throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "<jsontemplate> needs a name");
		}
		this.continueOnError = "true".equalsIgnoreCase(template.getAttribute("continue-onerror"));
		this.customAttributes = Collections.unmodifiableMap(
				SecurityUtil.resolveCustomAttributes(template, SchemaRegistry.forElement("jsontemplate"), sfp));

		for (Element key : RuleSetParser.getChildNodesByTagName(template, "key")) {
			ParameterRule rule = new ParameterRule(key, sfp);
			if (StringUtil.emptyToNull(key.getAttribute("index")) != null) {
				putIndexRule(key, rule);
				continue;
			}
			if (rule.getParamName() == null) {
				throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "A <key> of <jsontemplate name=\"" + name + "\"> needs a name");
			}
			Map<String, ParameterRule> keys = rule.isParamNameInRegex() ? paramNameRegexKeyValueRule : keyValueRule;
			if (keys.put(rule.getParamName(), rule) != null) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", rule.getParamName(),
						"<jsontemplate name=\"" + name + "\"> declares the key twice");
			}
		}
		for (Element value : RuleSetParser.getChildNodesByTagName(template, "value")) {
			ParameterRule rule = new ParameterRule(value, sfp);
			if (StringUtil.emptyToNull(value.getAttribute("index")) != null) {
				putIndexRule(value, rule);
			} else if (jsonArrayRule != null) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "value", null,
						"<jsontemplate name=\"" + name + "\"> declares more than one <value> without an index");
			} else {
				jsonArrayRule = rule;
			}
		}
	}

	private void putIndexRule(Element element, ParameterRule rule) throws ConfigValidationException {
		String index = element.getAttribute("index");
		try {
			jsonArrayIndexMap.put(RangeUtil.createRange(index, TypeDefinition.TYPE.INT), rule);
		} catch (WAFConfigurationException e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "index", index,
					"<jsontemplate name=\"" + name + "\"> has an index that is not a range of positions", e);
		}
	}

	public String getName() {
		return name;
	}

	/** @return the rules of the object keys with an exact name, by name */
	public Map<String, ParameterRule> getKeyValueRule() {
		return keyValueRule;
	}

	/** @return the rules of the object keys matched by a name regex, by that regex */
	public Map<String, ParameterRule> getParamNameRegexKeyValueRule() {
		return paramNameRegexKeyValueRule;
	}

	/** @return the rule of every array element, or {@code null} */
	public ParameterRule getJSONArrayRule() {
		return jsonArrayRule;
	}

	/** @return the index-range rules in declaration order; never {@code null} */
	public Map<Range<?>, ParameterRule> getJsonArrayIndexMap() {
		return jsonArrayIndexMap;
	}

	/** @return the rule of the first index range containing {@code index}, or {@code null} */
	public ParameterRule getJSONArrayIndexRule(int index) {
		for (Map.Entry<Range<?>, ParameterRule> entry : jsonArrayIndexMap.entrySet()) {
			if (entry.getKey().contains(index)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public boolean continueOnError() {
		return continueOnError;
	}

	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}
}
