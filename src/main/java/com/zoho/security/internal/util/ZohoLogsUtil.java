/*
 * Where the application's logs go: the service name the application logs under in the log
 * service, which the agent reports to its control server so attacks can be traced in those logs.
 * Taken from the system property zoho.logs.service.name, else from the environment variable
 * ZOHO_LOGS_SERVICE_NAME; null when the application does not ship its logs to the service.
 */
package com.zoho.security.internal.util;

import com.zoho.security.util.WAFCommonUtil;

public final class ZohoLogsUtil {

	public static final String LOG_SERVICE_NAME_PROPERTY = "zoho.logs.service.name";
	public static final String LOG_SERVICE_NAME_ENV = "ZOHO_LOGS_SERVICE_NAME";

	private ZohoLogsUtil() {
	}

	public static String getLogServiceName() {
		String name = System.getProperty(LOG_SERVICE_NAME_PROPERTY);
		if (!WAFCommonUtil.isValid(name)) {
			name = System.getenv(LOG_SERVICE_NAME_ENV);
		}
		return WAFCommonUtil.isValid(name) ? name.trim() : null;
	}
}
