/*
 * Static helpers for agent configuration values. loadConfigProperty turns a CONFIGURATION list of
 * NAME/VALUE records into a map keyed by name; the set*Config helpers read one property of such a
 * map and hand the typed value to a setter (a missing property leaves the setter uncalled, or
 * passes the default when one is given; a malformed value is logged and treated as missing).
 * getClassInstance loads a class named in the configuration (with the context class loader, falling
 * back to the agent's own) and creates it through its public no-argument constructor, checking that
 * it is of the expected type; every failure surfaces as a WAFConfigurationException carrying the
 * cause.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;

import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WAFConfigUtil {

	private static final Logger LOGGER = Logger.getLogger(WAFConfigUtil.class.getName());

	private WAFConfigUtil() {
	}

	/**
	 * @return a new instance of the class named {@code className}
	 * @throws WAFConfigurationException INVALID_CONFIGURATION when the class cannot be loaded or
	 *         instantiated, or is not a {@code type}
	 */
	public static <T> T getClassInstance(String className, Class<T> type) throws WAFConfigurationException {
		try {
			return type.cast(loadClass(className.trim()).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			LOGGER.log(Level.SEVERE, "Unable to create an instance of {0} as {1}: {2}", new Object[] { className, type.getName(), e });
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_CONFIGURATION, e);
		}
	}

	/**
	 * The context class loader sees the application's classes; the agent's own loader sees the
	 * agent's, which a container's context loader may not (e.g. an agent on a shared class path).
	 */
	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(className, true, loader);
			} catch (ClassNotFoundException e) {
				// tried below with the agent's own loader
			}
		}
		return Class.forName(className, true, WAFConfigUtil.class.getClassLoader());
	}

	/**
	 * @param nameValueList CONFIGURATION records; null gives an empty map
	 * @param safeInit      when true an invalid record is logged and skipped, otherwise it fails
	 *                      the whole load
	 * @return the properties keyed by name; a later record with the same name wins
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, WAFConfigProperty> loadConfigProperty(Collection<DataFormat> nameValueList, boolean safeInit) throws WAFConfigurationException {
		Map<String, WAFConfigProperty> properties = new HashMap<>();
		if (nameValueList == null) {
			return properties;
		}
		for (DataFormat record : nameValueList) {
			try {
				WAFConfigProperty property = new WAFConfigProperty(record);
				properties.put(property.getName(), property);
			} catch (WAFConfigurationException e) {
				if (!safeInit) {
					throw e;
				}
				LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Invalid config property skipped: " + record));
			}
		}
		return properties;
	}

	public static void setBooleanConfig(Map<String, WAFConfigProperty> configProperty, String name, Consumer<Boolean> setter) {
		setBooleanConfig(configProperty, name, null, setter);
	}

	public static void setBooleanConfig(Map<String, WAFConfigProperty> configProperty, String name, Boolean defaultValue, Consumer<Boolean> setter) {
		String value = valueOf(configProperty, name);
		Boolean result = defaultValue;
		if (value != null) {
			String normalized = value.trim().toLowerCase(Locale.ROOT);
			if ("true".equals(normalized) || "false".equals(normalized)) {
				result = Boolean.valueOf(normalized);
			} else {
				invalid(name, value);
			}
		}
		if (result != null) {
			setter.accept(result);
		}
	}

	public static void setIntegerConfig(Map<String, WAFConfigProperty> configProperty, String name, Integer defaultValue, Consumer<Integer> setter) {
		String value = valueOf(configProperty, name);
		Integer result = defaultValue;
		if (value != null) {
			try {
				result = Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				invalid(name, value);
			}
		}
		if (result != null) {
			setter.accept(result);
		}
	}

	/**
	 * A comma separated value becomes the list of its trimmed, non-empty items.
	 */
	public static void setListConfig(Map<String, WAFConfigProperty> configProperty, String name, List<String> defaultValue, Consumer<List<String>> setter) {
		String value = valueOf(configProperty, name);
		if (value == null) {
			if (defaultValue != null) {
				setter.accept(defaultValue);
			}
			return;
		}
		List<String> items = new ArrayList<>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		setter.accept(items);
	}

	public static void setStringConfig(Map<String, WAFConfigProperty> configProperty, String name, Consumer<String> setter) {
		String value = valueOf(configProperty, name);
		if (value != null) {
			setter.accept(value);
		}
	}

	private static String valueOf(Map<String, WAFConfigProperty> configProperty, String name) {
		WAFConfigProperty property = configProperty == null ? null : configProperty.get(name);
		return property == null ? null : property.getValue();
	}

	private static void invalid(String name, String value) {
		LOGGER.log(Level.WARNING, WAFConfigurationException.getConfigUpdateFailedMessage("Invalid value for config property " + name + ": " + value));
	}
}
