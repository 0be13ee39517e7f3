/*
 * A named group of IP addresses and ranges that protection rules refer to by id (an IP rule with
 * IP_GROUP_ID matches when the remote address is in the group). Built from configuration data
 * {IP_GROUP_ID, NAME, IPS}, where IPS is a list or a comma separated text of addresses and CIDR
 * ranges.
 */
package com.zoho.security.agent.config.ip;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.core.type.IP;
import com.zoho.security.core.type.IPStore;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WAFIPGroup {

	public static final String IP_GROUP_ID = "IP_GROUP_ID";
	public static final String NAME = "NAME";
	public static final String IPS = "IPS";

	private final long id;
	private final String name;
	private final IPStore ipStore;

	public WAFIPGroup(long id, String name, IPStore ipStore) {
		this.id = id;
		this.name = name;
		this.ipStore = ipStore;
	}

	public static WAFIPGroup from(DataFormat<?> data) throws WAFConfigurationException {
		long id;
		try {
			id = WAFCommonUtil.toLong(data.get(IP_GROUP_ID));
		} catch (RuntimeException e) {
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_IP_GROUP_ID, e);
		}
		String name = data.getString(NAME);
		if (!WAFCommonUtil.isValid(name)) {
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_IP_GROUP_NAME);
		}
		Object value = data.get(IPS);
		List<String> entries = new ArrayList<>();
		Iterable<?> items = value == null ? new ArrayList<>() : value instanceof Iterable ? (Iterable<?>) value : Arrays.asList(value.toString().split(","));
		for (Object item : items) {
			if (!String.valueOf(item).trim().isEmpty()) {
				entries.add(String.valueOf(item).trim());
			}
		}
		try {
			return new WAFIPGroup(id, name.trim(), new IPStore(entries));
		} catch (IllegalArgumentException e) {
			throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_IP_STORE, e);
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean contains(IP ip) {
		return ipStore.contains(ip);
	}
}
