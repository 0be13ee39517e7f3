/*
 * A regular expression the HTTP firewall configuration defines once and rules refer to by id, read
 * from {REGEX_ID, NAME, REGEX}. Build and remote regex maps are keyed by that id, so a remote
 * entry replaces the build entry with the same id. The pattern is compiled when read, so an
 * invalid expression fails the configuration instead of a request.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WAFRegexConfiguration {

	public static final String REGEX_ID = "REGEX_ID";
	public static final String NAME = "NAME";
	public static final String REGEX = "REGEX";

	private final long id;
	private final String name;
	private final Pattern pattern;

	public WAFRegexConfiguration(DataFormat<?> data) throws WAFConfigurationException {
		try {
			this.id = WAFCommonUtil.toLong(data.get(REGEX_ID));
			this.name = data.getString(NAME);
			this.pattern = Pattern.compile(data.getString(REGEX));
		} catch (PatternSyntaxException | NullPointerException | NumberFormatException e) {
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_REGEX, e);
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean matches(String value) {
		return value != null && pattern.matcher(value).matches();
	}
}
