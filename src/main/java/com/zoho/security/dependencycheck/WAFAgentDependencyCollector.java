/*
 * The application's library files whose dependency evidence the agent reports. The list is built
 * once, from the jar files of the web application's WEB-INF/lib and the JVM class path, each mapped
 * to false (not yet handled); updateDependencyList marks a file as handled (true), so later
 * evidence rounds skip it.
 */
package com.zoho.security.dependencycheck;

import com.zoho.security.util.ConfigLocationUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WAFAgentDependencyCollector {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentDependencyCollector.class.getName());

	private static final Map<String, Boolean> DEPENDENCY_LIST = new ConcurrentHashMap<>();

	static {
		collect();
	}

	private WAFAgentDependencyCollector() {
	}

	/**
	 * @return the live map of library file path to handled flag (false = evidence still to send)
	 */
	public static Map<String, Boolean> getDependencyList() {
		return DEPENDENCY_LIST;
	}

	/**
	 * Marks the file as handled; a path not in the list is ignored.
	 */
	public static void updateDependencyList(String dependencyPath) {
		DEPENDENCY_LIST.computeIfPresent(dependencyPath, (path, handled) -> Boolean.TRUE);
	}

	private static void collect() {
		File libDir = new File(new File(ConfigLocationUtil.getWebAppFromLibDir(), "WEB-INF"), "lib");
		File[] jars = libDir.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null) {
			for (File jar : jars) {
				add(jar);
			}
		}
		String classPath = System.getProperty("java.class.path", "");
		for (String entry : classPath.split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				add(new File(entry));
			}
		}
		LOGGER.log(Level.INFO, "Application dependencies found: {0}", DEPENDENCY_LIST.size());
	}

	private static void add(File jar) {
		if (jar.isFile()) {
			DEPENDENCY_LIST.putIfAbsent(jar.getAbsolutePath(), Boolean.FALSE);
		}
	}
}
