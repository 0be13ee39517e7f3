/*
 * Finds the IP address this application server is reached at, used to identify the agent to the
 * control server: the first IPv4 address of an active, non-loopback network interface, else the
 * local host's address, else the loopback address.
 */
package com.zoho.security.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetworkUtil {

	private static final Logger LOGGER = Logger.getLogger(NetworkUtil.class.getName());

	private static final String LOOPBACK_IP = "127.0.0.1";

	private NetworkUtil() {
	}

	/**
	 * Interfaces are taken in the order the system lists them, so the choice is stable for a
	 * given machine.
	 */
	public static String getAppServerIP() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException | RuntimeException e) {
			LOGGER.log(Level.WARNING, "Unable to list the network interfaces: {0}", e.getMessage());
		}
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			LOGGER.log(Level.WARNING, "Unable to resolve the local host, using {0}: {1}", new Object[] {LOOPBACK_IP, e.getMessage()});
			return LOOPBACK_IP;
		}
	}
}
