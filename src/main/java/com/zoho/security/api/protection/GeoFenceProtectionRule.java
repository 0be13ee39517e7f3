/*
 * Limits where requests may come from (GEO_FENCE_PROTECTION_RULE of the app protection). LOCATIONS
 * names portal locations; ACTION ALLOW passes only addresses inside one of them, BLOCK only
 * addresses outside all of them. ALLOW_LAN lets internal addresses through (default false).
 */
package com.zoho.security.api.protection;

import com.zoho.security.agent.location.WAFLocation;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GeoFenceProtectionRule extends APIProtectionRule {

	public enum ACTION_TYPE {
		ALLOW, BLOCK
	}

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema(APIProtectionRule.CONFIG_SCHEMA);

	public static final ConfigAttributeSchema<Boolean> ALLOW_LAN = CONFIG_SCHEMA.defineBoolean("ALLOW_LAN", Boolean.FALSE);

	public static final ConfigAttributeSchema<ACTION_TYPE> ACTION = CONFIG_SCHEMA.defineEnum("ACTION", ACTION_TYPE.class, ACTION_TYPE.ALLOW);

	public static final ConfigAttributeSchema<Collection<String>> LOCATIONS = CONFIG_SCHEMA.defineStringCollection("LOCATIONS", Collections.emptyList());

	private final boolean allowLAN;

	private final ACTION_TYPE action;

	private final List<WAFLocation> locationList;

	public GeoFenceProtectionRule(ConfigData configData) {
		super(configData);
		this.allowLAN = configData.get(ALLOW_LAN);
		this.action = configData.get(ACTION);
		List<WAFLocation> locations = new ArrayList<>();
		for (String name : configData.get(LOCATIONS)) {
			locations.add(new WAFLocation(name.trim()));
		}
		this.locationList = Collections.unmodifiableList(locations);
	}

	public boolean getAllowLAN() {
		return allowLAN;
	}

	/**
	 * @return the position of the action in ACTION_TYPE.values()
	 */
	public int getAction() {
		return action.ordinal();
	}

	/**
	 * @return references by name to the portal locations of the fence
	 */
	public Collection<WAFLocation> getLocationList() {
		return locationList;
	}
}
