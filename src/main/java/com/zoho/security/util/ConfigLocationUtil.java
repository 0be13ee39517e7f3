/*
 * Locates the deployed web application the agent runs in, from where the agent's own classes were
 * loaded: a jar in <webapp>/WEB-INF/lib or the directory <webapp>/WEB-INF/classes. The web app
 * directory is the default build configuration location, and the agent's boot settings file
 * (zsec.properties) is looked up by default in its WEB-INF directory, unless the system property
 * zoho.security.zsec.properties names the file (for an application that is not a deployed web app).
 */
package com.zoho.security.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

import com.zoho.security.util.constant.AgentBootConfigurationConstant;

public final class ConfigLocationUtil {

	private static final String WEB_INF = "WEB-INF";

	public static final String ZSEC_PROPERTIES_FILE_PROPERTY = "zoho.security.zsec.properties";

	private ConfigLocationUtil() {
	}

	/**
	 * Goes two levels up from the place the agent's classes come from: from a jar's directory
	 * (WEB-INF/lib) or from the classes directory (WEB-INF/classes) to WEB-INF, and from there to
	 * the web app. For example, /srv/tomcat/webapps/app/WEB-INF/lib/agent.jar gives
	 * /srv/tomcat/webapps/app. When the code source cannot be found, the current working directory
	 * is returned.
	 */
	public static File getWebAppFromLibDir() {
		File codeLocation = getCodeLocation();
		if (codeLocation == null) {
			return new File(".").getAbsoluteFile();
		}
		// A jar's own directory, or the classes directory itself, is the "lib" level.
		File libDir = codeLocation.isFile() ? codeLocation.getParentFile() : codeLocation;
		File webInf = libDir == null ? null : libDir.getParentFile();
		File webApp = webInf == null ? null : webInf.getParentFile();
		if (webApp != null) {
			return webApp;
		}
		return webInf != null ? webInf : libDir;
	}

	/**
	 * @return the file named by the system property zoho.security.zsec.properties, else
	 *         &lt;webapp&gt;/WEB-INF/zsec.properties for the web app found by
	 *         {@link #getWebAppFromLibDir()}; the file may not exist
	 */
	public static File getDefaultZsecPropertiesFile() {
		String configured = System.getProperty(ZSEC_PROPERTIES_FILE_PROPERTY);
		if (configured != null && !configured.trim().isEmpty()) {
			return new File(configured.trim());
		}
		return new File(new File(getWebAppFromLibDir(), WEB_INF), AgentBootConfigurationConstant.ZSEC_PROPERTIES_FILE);
	}

	private static File getCodeLocation() {
		try {
			CodeSource codeSource = ConfigLocationUtil.class.getProtectionDomain().getCodeSource();
			URL location = codeSource == null ? null : codeSource.getLocation();
			if (location == null || !"file".equalsIgnoreCase(location.getProtocol())) {
				return null;
			}
			return new File(location.toURI()).getAbsoluteFile();
		} catch (URISyntaxException | IllegalArgumentException | SecurityException e) {
			return null;
		}
	}
}
