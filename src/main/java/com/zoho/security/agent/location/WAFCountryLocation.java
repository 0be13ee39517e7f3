/*
 * A location that is a whole country, matched by the two-letter country code of a request's IP
 * address (COUNTRY_CODE, kept in upper case).
 */
package com.zoho.security.agent.location;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.util.format.DataFormat;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFCountryLocation extends WAFLocation {

	private static final Logger LOGGER = Logger.getLogger(WAFCountryLocation.class.getName());

	public static final String COUNTRY_CODE = "COUNTRY_CODE";

	private final String countryCode;

	WAFCountryLocation(String name, DataFormat<?> data) throws WAFConfigurationException {
		// No address store is passed, since a country location is matched by its code rather than
		// by addresses.
		super(name, null);
		String code = data.getString(COUNTRY_CODE);
		// Accepts exactly two ASCII letters after trimming, so " in " passes, while null, "IND" or
		// "1A" is logged and rejected.
		if (code == null || !code.trim().matches("[A-Za-z]{2}")) {
			LOGGER.log(Level.SEVERE, "Country location {0} has an invalid country code {1}", new Object[] { name, code });
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_LOCATION_CONFIGURATION);
		}
		// Upper-cased with the root locale so that "in" is stored as "IN" whatever the JVM's
		// default locale is.
		this.countryCode = code.trim().toUpperCase(Locale.ROOT);
	}

	public String getCountryCode() {
		return countryCode;
	}
}
