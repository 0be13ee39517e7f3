/*
 * Reads the configuration an application ships with (its build configuration) from the directory
 * named by the boot setting zoho.security.build.config.location. Files there, all optional:
 *   waf-config.json     {"PORTAL": {...}, "APP": {...}} in the shape the control server sends:
 *                       CONFIGURATION lists of NAME/VALUE records and module sections
 *                       (HTTP_FIREWALL_CONFIGURATION, HTTP_API_FIREWALL_CONFIGURATION, ...)
 *   waf-instruments.xml <java-instrumentation class-name=".." method-name=".." interceptor=".."/>
 *                       entries, which become the app's JAVA_INSTRUMENTATION_CONFIG
 *   apisecurity.xml     the application's API catalog, which becomes its API_SECURITY_CONFIGURATION
 * The app section always gets a RASP_CONFIGURATION (empty when none is given), so that remote RASP
 * properties have a build configuration to be laid over. With no location, or no files, both
 * sections are empty and every module runs on its defaults. The sections are map formats, which
 * keep each child in the form it was read in (JSON records, the catalog's XML elements), so
 * nothing is lost converting one into the other.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.util.constant.AppConstant;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.JSONDataFormat;
import com.zoho.security.util.format.XMLDataFormat;
import com.zoho.security.util.xml.DOMParserAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class WAFBuildConfigStore implements WAFConfigStore {

	private static final Logger LOGGER = Logger.getLogger(WAFBuildConfigStore.class.getName());

	public static final String BUILD_CONFIG_FILE = "waf-config.json";
	public static final String API_SECURITY_CONFIG_FILE = "apisecurity.xml";

	private static final String PORTAL = "PORTAL";
	private static final String APP = "APP";
	private static final String JAVA_INSTRUMENTATION = "JAVA_INSTRUMENTATION";

	private final AgentBroker agentBroker;

	public WAFBuildConfigStore(AgentBroker agentBroker) {
		this.agentBroker = agentBroker;
	}

	@Override
	public FormatFactory getFormatter() {
		return FormatFactory.MAP;
	}

	@Override
	public DataFormat getPortalData() throws WAFConfigurationException {
		return getSection(PORTAL);
	}

	@Override
	public DataFormat getAppData() throws WAFConfigurationException {
		DataFormat appData = getSection(APP);
		try {
			putJavaInstrumentationConfig(appData);
			putRASPConfiguration(appData);
			putAPISecurityConfiguration(appData);
		} catch (GeneralException | IOException | SAXException e) {
			LOGGER.log(Level.SEVERE, "Build configuration read failed: {0}", e.getMessage());
			throw new WAFConfigurationException(WAFConfigurationErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
		}
		return appData;
	}

	/**
	 * Adds the entries of waf-instruments.xml to the app's JAVA_INSTRUMENTATION_CONFIG.
	 */
	protected void putJavaInstrumentationConfig(DataFormat appData) throws GeneralException, IOException, SAXException {
		File instrumentsFile = getBuildFile(AppConstant.WAF_INSTRUMENTS_CONFIG_FILE);
		if (instrumentsFile == null) {
			return;
		}
		Collection<DataFormat> entries = parseXML(instrumentsFile).getAllChildAsFormat(JAVA_INSTRUMENTATION);
		if (entries != null && !entries.isEmpty()) {
			appData.putChildViaFormat(SystemFirewallConfiguration.JAVA_INSTRUMENTATION_CONFIG, entries);
			LOGGER.log(Level.INFO, "{0} java instrumentation entries read from {1}", new Object[] { entries.size(), instrumentsFile });
		}
	}

	/**
	 * Makes sure the app has a RASP_CONFIGURATION: the one of waf-config.json's APP section, or an
	 * empty one.
	 */
	protected void putRASPConfiguration(DataFormat appData) throws GeneralException {
		if (appData.getFirstChildAsFormat(SystemFirewallConfiguration.RASP_CONFIGURATION) != null) {
			return;
		}
		DataFormat<?> raspData = getSection(APP).getFirstChildAsFormat(SystemFirewallConfiguration.RASP_CONFIGURATION);
		if (raspData == null) {
			raspData = getFormatter().newInstance();
			raspData.putChildViaFormat(SystemFirewallConfiguration.CONFIG_PROPERTY, new ArrayList<DataFormat>());
		}
		appData.putChildViaFormat(SystemFirewallConfiguration.RASP_CONFIGURATION, raspData);
	}

	private void putAPISecurityConfiguration(DataFormat appData) throws GeneralException, IOException, SAXException {
		File catalogFile = getBuildFile(API_SECURITY_CONFIG_FILE);
		if (catalogFile != null && appData.getFirstChildAsFormat(SystemFirewallConfiguration.API_SECURITY_CONFIGURATION) == null) {
			appData.putChildViaFormat(SystemFirewallConfiguration.API_SECURITY_CONFIGURATION, parseXML(catalogFile));
			LOGGER.log(Level.INFO, "API security configuration read from {0}", catalogFile);
		}
	}

	/**
	 * @return the section of waf-config.json, or an empty tree
	 */
	private DataFormat getSection(String name) throws WAFConfigurationException {
		DataFormat section = getFormatter().newInstance();
		File configFile = getBuildFile(BUILD_CONFIG_FILE);
		if (configFile != null) {
			try {
				DataFormat<?> data = WAFConfigStoreUtil.getDataFromJSONFile(configFile);
				JSONObject sectionJSON = data == null ? null : ((JSONObject) data.getOriginal()).optJSONObject(name);
				if (sectionJSON != null) {
					for (String key : sectionJSON.keySet()) {
						section.put(key, fromJSON(sectionJSON.get(key)));
					}
				}
			} catch (GeneralException e) {
				LOGGER.log(Level.SEVERE, "Build configuration file {0} read failed: {1}", new Object[] { configFile, e.getMessage() });
				throw new WAFConfigurationException(WAFConfigurationErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
			}
		}
		return section;
	}

	/**
	 * JSON objects become JSON formats and arrays lists, so the map format sees them as children.
	 */
	private static Object fromJSON(Object value) {
		if (value instanceof JSONObject) {
			return new JSONDataFormat((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			List<Object> items = new ArrayList<>();
			for (Object item : (JSONArray) value) {
				items.add(fromJSON(item));
			}
			return items;
		}
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * @return the file of that name in the build configuration directory, or null when there is no
	 *         directory or no such file
	 */
	protected File getBuildFile(String fileName) {
		String location = agentBroker.getAgentBootConfig().getAgentBuildConfigLocation();
		if (location == null) {
			return null;
		}
		File file = new File(location, fileName);
		return file.isFile() ? file : null;
	}

	private static XMLDataFormat parseXML(File file) throws GeneralException, IOException, SAXException {
		try {
			return new XMLDataFormat(DOMParserAPI.getDocumentBuilder().parse(file).getDocumentElement());
		} catch (ParserConfigurationException e) {
			throw new WAFConfigurationException(WAFConfigurationErrorCode.AGENT_LOCAL_CONFIG_FILE_INIT_FAILED, e);
		}
	}
}
