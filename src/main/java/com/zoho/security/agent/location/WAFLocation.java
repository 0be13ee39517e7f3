/*
 * A named location that requests can be matched against, e.g. by a geo-fence rule. A portal
 * location is read with from(): TYPE "IP" (the default) gives a location made of the addresses and
 * CIDR blocks listed under IPS, TYPE "COUNTRY" a WAFCountryLocation matched by country code. A
 * rule refers to portal locations by name only, with new WAFLocation(name), and the name is then
 * looked up among the portal locations.
 */
package com.zoho.security.agent.location;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.core.type.IPStore;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFLocation {

	private static final Logger LOGGER = Logger.getLogger(WAFLocation.class.getName());

	public static final String NAME = "NAME";
	public static final String TYPE = "TYPE";
	public static final String IPS = "IPS";

	public enum LOCATION_TYPE {
		IP, COUNTRY
	}

	private final String name;

	/**
	 * Null for a reference by name and for a country location.
	 */
	private final IPStore ipStore;

	/**
	 * A reference to the location of that name.
	 */
	public WAFLocation(String name) {
		this(name, null);
	}

	protected WAFLocation(String name, IPStore ipStore) {
		this.name = name;
		this.ipStore = ipStore;
	}

	/**
	 * Reads one portal location.
	 *
	 * @throws WAFConfigurationException INVALID_LOCATION_NAME without a NAME, INVALID_LOCATION_TYPE
	 *         for an unknown TYPE, INVALID_IP_STORE when an IPS entry is not an address or CIDR
	 *         block, INVALID_LOCATION_CONFIGURATION when a country has no COUNTRY_CODE
	 */
	public static WAFLocation from(DataFormat<?> data) throws WAFConfigurationException {
		String name = data.getString(NAME);
		if (!WAFCommonUtil.isValid(name)) {
			LOGGER.log(Level.SEVERE, "Location without a name: {0}", data);
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_LOCATION_NAME);
		}
		String type = data.getString(TYPE);
		LOCATION_TYPE locationType;
		try {
			locationType = type == null ? LOCATION_TYPE.IP : LOCATION_TYPE.valueOf(type.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Location {0} has an unknown type {1}", new Object[] { name, type });
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_LOCATION_TYPE, e);
		}
		if (locationType == LOCATION_TYPE.COUNTRY) {
			return new WAFCountryLocation(name.trim(), data);
		}
		try {
			return new WAFLocation(name.trim(), new IPStore(entries(data.get(IPS))));
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Location {0} has an invalid address: {1}", new Object[] { name, e.getMessage() });
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_IP_STORE, e);
		}
	}

	/**
	 * IPS is a list or a comma separated text.
	 */
	private static List<String> entries(Object value) {
		List<String> entries = new ArrayList<>();
		if (value == null) {
			return entries;
		}
		Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : Arrays.asList(value.toString().split(","));
		for (Object item : items) {
			String entry = String.valueOf(item).trim();
			if (!entry.isEmpty()) {
				entries.add(entry);
			}
		}
		return entries;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the addresses of the location, or null when it is not made of addresses
	 */
	public IPStore getIPStore() {
		return ipStore;
	}

	@Override
	public String toString() {
		return name;
	}
}
