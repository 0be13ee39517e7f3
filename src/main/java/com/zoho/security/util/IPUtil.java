/*
 * IP address literal checks without any DNS lookup: strict dotted-quad IPv4, IPv6 text forms,
 * whether an address lies in a private, loopback or link-local range, and the numeric value of an
 * IPv4 address.
 */
package com.zoho.security.util;

import java.net.Inet6Address;
import java.net.InetAddress;

import com.google.common.net.InetAddresses;

public final class IPUtil {

	private IPUtil() {
	}

	/**
	 * Four decimal parts from 0 to 255 separated by dots, with no sign, spaces or leading zeros;
	 * "10.0.0.1" is valid, "10.0.0.01", "10.0.1" and "256.0.0.1" are not.
	 */
	public static boolean isValidIPv4(String ip) {
		if (ip == null) {
			return false;
		}
		int parts = 0;
		int start = 0;
		while (true) {
			int end = ip.indexOf('.', start);
			String part = ip.substring(start, end < 0 ? ip.length() : end);
			if (!isOctet(part)) {
				return false;
			}
			parts++;
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		return parts == 4;
	}

	private static boolean isOctet(String part) {
		int length = part.length();
		if (length == 0 || length > 3 || (length > 1 && part.charAt(0) == '0')) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			char c = part.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return Integer.parseInt(part) <= 255;
	}

	/**
	 * Any IPv6 text form, including compressed ("::1") and IPv4-suffixed ("::ffff:10.0.0.1")
	 * forms; IPv4 literals and host names are not IPv6.
	 */
	public static boolean isValidIPv6(String ip) {
		return ip != null && ip.indexOf(':') >= 0 && InetAddresses.isInetAddress(ip);
	}

	/**
	 * True for IPv4 private (10/8, 172.16/12, 192.168/16), loopback (127/8) and link-local
	 * (169.254/16) addresses, and for IPv6 loopback (::1), unique-local (fc00::/7) and link-local
	 * (fe80::/10) addresses. Anything that is not an IP literal is false.
	 */
	public static boolean isPrivateIP(String ip) {
		if (!isValidIPv4(ip) && !isValidIPv6(ip)) {
			return false;
		}
		InetAddress address = InetAddresses.forString(ip);
		if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
			return true;
		}
		// fc00::/7; the JDK's isSiteLocalAddress only knows the deprecated fec0::/10.
		return address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC;
	}

	/**
	 * @return the address as an unsigned 32-bit number, e.g. "1.0.0.1" gives 16777217
	 * @throws IllegalArgumentException when the text is not a valid IPv4 address
	 */
	public static long ipToLong(String ip) {
		if (!isValidIPv4(ip)) {
			throw new IllegalArgumentException("Not an IPv4 address: " + ip);
		}
		long value = 0;
		for (String part : StringUtil.splitToList('.', ip)) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}
}
