/*
 * One entry of the agent's Java instrumentation configuration (JAVA_INSTRUMENTATION_CONFIG, built
 * from waf-instruments.xml or sent by the server): the method of an application or library class
 * that the WAF instrument agent hooks, and the interceptor class it calls there. CLASS_NAME,
 * METHOD_NAME and INTERCEPTOR are required; PARAMETER_TYPES (comma separated type names) narrows
 * the entry to one overload, and without it every overload of the method is hooked. An invalid
 * entry fails with an IllegalArgumentException, which SystemFirewallConfiguration logs and skips
 * under safeInit.
 */
package com.zoho.security.agent.instrumentation;

import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WAFJavaInstrumentation {

	public static final String	CLASS_NAME		= "CLASS_NAME";
	public static final String	METHOD_NAME		= "METHOD_NAME";
	public static final String	PARAMETER_TYPES	= "PARAMETER_TYPES";
	public static final String	INTERCEPTOR		= "INTERCEPTOR";

	private final String		className;
	private final String		methodName;
	/**
	 * Null when the entry applies to every overload of the method.
	 */
	private final List<String>	parameterTypes;
	private final String		interceptor;

	/**
	 * Throws no checked exception: SystemFirewallConfiguration builds entries inside a supplier
	 * whose failure type is inferred from this constructor.
	 *
	 * @throws IllegalArgumentException when a required value is missing or the data is null
	 */
	public WAFJavaInstrumentation(DataFormat<?> data) {
		if (data == null) {
			throw new IllegalArgumentException("Java instrumentation entry is missing");
		}
		this.className = required(data, CLASS_NAME);
		this.methodName = required(data, METHOD_NAME);
		this.interceptor = required(data, INTERCEPTOR);
		this.parameterTypes = parseTypes(data.get(PARAMETER_TYPES));
	}

	private static String required(DataFormat<?> data, String key) {
		Object value = data.get(key);
		if (value == null || !WAFCommonUtil.isValid(value.toString())) {
			throw new IllegalArgumentException("Invalid java instrumentation entry: " + key + " is missing in " + data);
		}
		return value.toString().trim();
	}

	private static List<String> parseTypes(Object value) {
		if (value == null) {
			return null;
		}
		List<String> types = new ArrayList<>();
		Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : java.util.Arrays.asList(value.toString().split(","));
		for (Object item : items) {
			String type = String.valueOf(item).trim();
			if (!type.isEmpty()) {
				types.add(type);
			}
		}
		return Collections.unmodifiableList(types);
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * @return the parameter type names of the hooked overload, or null for every overload
	 */
	public List<String> getParameterTypes() {
		return parameterTypes;
	}

	public String getInterceptor() {
		return interceptor;
	}

	@Override
	public String toString() {
		return className + "." + methodName + (parameterTypes == null ? "(*)" : "(" + String.join(",", parameterTypes) + ")") + " -> " + interceptor;
	}
}
