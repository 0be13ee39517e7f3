/*
 * Common checks and conversions used across the agent: whether a value is usable (non-blank text,
 * non-empty collection, map or JSON value, or any other non-null object), lenient number and
 * boolean conversion of configuration values, masking of URLs before they are logged, loading a
 * properties file, and whether the WAF instrumentation agent was attached to this JVM.
 */
package com.zoho.security.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WAFCommonUtil {

	private static final Logger LOGGER = Logger.getLogger(WAFCommonUtil.class.getName());

	private static final String JAVA_AGENT_OPTION = "-javaagent:";

	/**
	 * Text that replaces a masked user-info part or query value.
	 */
	private static final String MASK = "***";

	/**
	 * Computed once: the JVM's start-up options cannot change while it runs.
	 */
	private static volatile Boolean wafInstrumentLoaded;

	private WAFCommonUtil() {
	}

	/**
	 * @return true for a string holding at least one non-whitespace character
	 */
	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * @return true for a non-null, non-empty collection
	 */
	public static boolean isValid(Collection<?> values) {
		return values != null && !values.isEmpty();
	}

	/**
	 * @return true for a non-null, non-empty map
	 */
	public static boolean isValid(Map<?, ?> values) {
		return values != null && !values.isEmpty();
	}

	/**
	 * Strings must be non-blank; collections, maps, JSON objects, JSON arrays and arrays must be
	 * non-empty; any other object only has to be non-null.
	 */
	public static boolean isValid(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			return isValid((String) value);
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		}
		if (value instanceof JSONObject) {
			return !((JSONObject) value).isEmpty();
		}
		if (value instanceof JSONArray) {
			return !((JSONArray) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) > 0;
		}
		return true;
	}

	/**
	 * Numbers are narrowed with longValue; anything else is parsed from its trimmed text.
	 * @throws NumberFormatException for null or text that is not a whole number
	 */
	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null) {
			throw new NumberFormatException("null");
		}
		return Long.parseLong(value.toString().trim());
	}

	/**
	 * Null and blank text give 0; numbers are narrowed with intValue; other values are parsed
	 * from their trimmed text.
	 * @throws NumberFormatException for text that is not a whole number
	 */
	public static int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null || !isValid(value.toString())) {
			return 0;
		}
		return Integer.parseInt(value.toString().trim());
	}

	/**
	 * A Boolean is returned as it is; other values are true only when their trimmed text is
	 * "true" in any case. Null is false.
	 */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	/**
	 * Masks the parts of a URL that may carry secrets before it is logged: the user-info part
	 * and every query and fragment value. For example
	 * "https://u:p@host/a?token=x&amp;id=2" gives "https://***@host/a?token=***&amp;id=***".
	 * Null gives null.
	 */
	public static String getMaskedUrl(String url) {
		if (url == null) {
			return null;
		}
		String masked = url;
		int schemeEnd = masked.indexOf("://");
		int authorityStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
		int authorityEnd = indexOfAny(masked, "/?#", authorityStart);
		int at = masked.lastIndexOf('@', authorityEnd < 0 ? masked.length() - 1 : authorityEnd - 1);
		if (at >= authorityStart) {
			masked = masked.substring(0, authorityStart) + MASK + masked.substring(at);
		}
		int query = masked.indexOf('?');
		int fragment = masked.indexOf('#');
		if (query >= 0 && (fragment < 0 || query < fragment)) {
			int queryEnd = fragment < 0 ? masked.length() : fragment;
			masked = masked.substring(0, query + 1) + maskValues(masked.substring(query + 1, queryEnd)) + masked.substring(queryEnd);
			fragment = masked.indexOf('#', query);
		}
		if (fragment >= 0) {
			masked = masked.substring(0, fragment + 1) + maskValues(masked.substring(fragment + 1));
		}
		return masked;
	}

	private static int indexOfAny(String text, String chars, int from) {
		for (int i = from; i < text.length(); i++) {
			if (chars.indexOf(text.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * "a=1&amp;b" gives "a=***&amp;b=***": a name without a value is masked as a value too, since
	 * a bare entry may itself be a token.
	 */
	private static String maskValues(String pairs) {
		if (pairs.isEmpty()) {
			return pairs;
		}
		StringBuilder masked = new StringBuilder();
		for (String pair : StringUtil.splitToList('&', pairs)) {
			if (masked.length() > 0) {
				masked.append('&');
			}
			int eq = pair.indexOf('=');
			masked.append(eq < 0 ? MASK : pair.substring(0, eq + 1) + MASK);
		}
		return masked.toString();
	}

	/**
	 * Loads the file with {@link Properties#load(InputStream)}. A file that cannot be read is
	 * logged and gives empty properties, so the caller's own checks report the missing values.
	 */
	public static Properties convertFileAsProperties(File file) {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		} catch (IOException | IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Unable to read the properties file {0}: {1}", new Object[] {file, e.getMessage()});
		}
		return properties;
	}

	/**
	 * Reports whether the WAF instrumentation agent was attached to this JVM, i.e. the JVM was
	 * started with a {@code -javaagent:} option whose jar name contains "waf" (any case), such as
	 * {@code -javaagent:/opt/lib/waf-instrument.jar}. Only such an agent can apply the
	 * instrumentation configuration, so without it the configuration is not loaded.
	 */
	public static boolean isWAFInstrumentLoaded() {
		Boolean loaded = wafInstrumentLoaded;
		if (loaded == null) {
			loaded = Boolean.FALSE;
			try {
				for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
					if (argument.startsWith(JAVA_AGENT_OPTION)) {
						String agent = argument.substring(JAVA_AGENT_OPTION.length());
						int optionsStart = agent.indexOf('=');
						String jarName = new File(optionsStart < 0 ? agent : agent.substring(0, optionsStart)).getName();
						if (StringUtil.containsIgnoreCase(jarName, "waf")) {
							loaded = Boolean.TRUE;
							break;
						}
					}
				}
			} catch (RuntimeException | LinkageError e) {
				// The management API may be absent or denied; no agent can be confirmed then.
				LOGGER.log(Level.WARNING, "Unable to read the JVM arguments to find the WAF instrument: {0}", e.getMessage());
			}
			wafInstrumentLoaded = loaded;
		}
		return loaded;
	}
}
