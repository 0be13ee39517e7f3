/*
 * Decides whether a host name or IP literal points inside the server's own network: it resolves
 * the host and reports an internal host when any of its addresses is a wildcard, loopback,
 * link-local, private or unique-local address. Used to detect server-side request forgery.
 */
package com.zoho.security.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DomainUtil {

	private DomainUtil() {
	}

	/**
	 * A bracketed IPv6 literal such as "[::1]" is accepted. Checking every resolved address keeps
	 * a name that resolves to both a public and an internal address from passing as external.
	 * @throws UnknownHostException when the host cannot be resolved
	 */
	public static boolean isInternal(String host) throws UnknownHostException {
		if (host == null || host.trim().isEmpty()) {
			throw new UnknownHostException("No host given");
		}
		String name = host.trim();
		if (name.startsWith("[") && name.endsWith("]")) {
			name = name.substring(1, name.length() - 1);
		}
		for (InetAddress address : InetAddress.getAllByName(name)) {
			if (isInternal(address)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isInternal(InetAddress address) {
		return address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
				|| address.isSiteLocalAddress()
				// fc00::/7 unique-local addresses
				|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC);
	}
}
