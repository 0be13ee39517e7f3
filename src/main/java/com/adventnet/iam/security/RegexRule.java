/*
 * One named regex of a security XML <regexes> block: its pattern text, the compiled pattern, the
 * optional per-regex match limits (timeout in milliseconds and iteration count, 0 or less meaning
 * the configured defaults apply) and a description. Parameters and path params refer to it by name
 * instead of repeating the pattern. A regex read from a <regexes> block is "declared", which is
 * what makes the API catalog converter export it as a named component.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.CONFIG_VALUE_MISSING;
import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.StringUtil;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

public class RegexRule {

	static final String TAG_REGEX = "regex";

	private final String name;
	private final String value;
	private final Pattern pattern;
	private final int timeOut;
	private final int iterationCount;
	private final String description;

	/**
	 * Reads a {@code <regex name value timeout iteration description>} element.
	 *
	 * @throws ConfigValidationException when the name or value is missing, the value does not
	 *         compile, or a limit is not a number
	 */
	RegexRule(Element regexElement) throws ConfigValidationException {
		this.name = StringUtil.emptyToNull(regexElement.getAttribute("name"));
		this.value = regexElement.getAttribute("value");
		if (name == null) {
			throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "<regex> needs a name");
		}
		if (value.isEmpty()) {
			throw new ConfigValidationException(CONFIG_VALUE_MISSING, "value", null, "<regex name=\"" + name + "\"> needs a value");
		}
		try {
			this.pattern = Pattern.compile(value);
		} catch (PatternSyntaxException e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "value", value, "<regex name=\"" + name + "\"> does not compile: " + e.getDescription(), e);
		}
		this.timeOut = RuleSetParser.intAttribute(regexElement, "timeout", -1);
		this.iterationCount = RuleSetParser.intAttribute(regexElement, "iteration", -1);
		this.description = StringUtil.emptyToNull(regexElement.getAttribute("description"));
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Pattern getPattern() {
		return pattern;
	}

	/** @return the match timeout in milliseconds, 0 or less when the regex sets none */
	public int getTimeOut() {
		return timeOut;
	}

	/** @return the match iteration limit, 0 or less when the regex sets none */
	public int getIterationCount() {
		return iterationCount;
	}

	public String getDescription() {
		return description;
	}

	/** @return true: every RegexRule is read from a {@code <regexes>} block */
	public boolean isDeclared() {
		return true;
	}
}
