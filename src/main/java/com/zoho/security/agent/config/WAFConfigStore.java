/*
 * A source of the agent's configuration trees: the portal section and the app section, each a
 * DataFormat with CONFIGURATION and module children, plus the format the store builds them in.
 * Implemented by the build configuration store and the remote configuration stores.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

public interface WAFConfigStore {

	DataFormat getPortalData() throws WAFConfigurationException;

	DataFormat getAppData() throws WAFConfigurationException;

	FormatFactory getFormatter();
}
