/*
 * Holds the Java instrumentation entries that are in force, grouped by the class they hook, for
 * the WAF instrument agent attached to the JVM to apply. SystemFirewallConfiguration loads entries
 * at start (added to those present), replaces them all on a configuration reload, and clears them
 * when instrumentation is switched off. Readers get a snapshot, so a reload never changes a list
 * that is being read.
 */
package com.zoho.security.agent.instrumentation.util;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.instrumentation.WAFJavaInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WAFInstrumentUtil {

	private static final Logger LOGGER = Logger.getLogger(WAFInstrumentUtil.class.getName());

	/**
	 * Hooked class name to its entries, replaced as a whole on every change.
	 */
	private static volatile Map<String, List<WAFJavaInstrumentation>> instrumentations = Collections.emptyMap();

	private WAFInstrumentUtil() {
	}

	/**
	 * Adds the entries to those already in force.
	 *
	 * @throws WAFConfigurationException INVALID_JAVA_INSTRUMENTATION for a null entry
	 */
	public static synchronized void loadJavaInstrumentationConfig(Collection<WAFJavaInstrumentation> javaInstrumentations) throws WAFConfigurationException {
		instrumentations = group(instrumentations, javaInstrumentations);
		LOGGER.log(Level.INFO, "Java instrumentation entries loaded for {0} classes", instrumentations.size());
	}

	/**
	 * Replaces every entry in force with the given ones.
	 *
	 * @throws WAFConfigurationException INVALID_JAVA_INSTRUMENTATION for a null entry; the entries
	 *         in force are then left unchanged
	 */
	public static synchronized void reloadJavaInstrumentationConfig(Collection<WAFJavaInstrumentation> javaInstrumentations) throws WAFConfigurationException {
		instrumentations = group(Collections.emptyMap(), javaInstrumentations);
		LOGGER.log(Level.INFO, "Java instrumentation entries reloaded for {0} classes", instrumentations.size());
	}

	public static synchronized void clearAllInstrumentation() {
		instrumentations = Collections.emptyMap();
	}

	/**
	 * The instrument agent's view: the entries in force for one class, empty when it is not hooked.
	 */
	public static List<WAFJavaInstrumentation> getJavaInstrumentations(String className) {
		List<WAFJavaInstrumentation> entries = instrumentations.get(className);
		return entries == null ? Collections.emptyList() : entries;
	}

	private static Map<String, List<WAFJavaInstrumentation>> group(Map<String, List<WAFJavaInstrumentation>> current, Collection<WAFJavaInstrumentation> added) throws WAFConfigurationException {
		Map<String, List<WAFJavaInstrumentation>> grouped = new LinkedHashMap<>();
		for (Map.Entry<String, List<WAFJavaInstrumentation>> entry : current.entrySet()) {
			grouped.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		for (WAFJavaInstrumentation instrumentation : added) {
			if (instrumentation == null) {
				throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_JAVA_INSTRUMENTATION);
			}
			grouped.computeIfAbsent(instrumentation.getClassName(), name -> new ArrayList<>()).add(instrumentation);
		}
		grouped.replaceAll((name, entries) -> Collections.unmodifiableList(entries));
		return Collections.unmodifiableMap(grouped);
	}
}
