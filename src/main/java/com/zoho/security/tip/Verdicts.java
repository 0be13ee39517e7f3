package com.zoho.security.tip;

/**
 * The TIP Agent's verdicts on indicators.
 */
public interface Verdicts {

	/**
	 * @param ip the IP address
	 * @return {@code true} when {@code ip} is known as a Tor IP
	 */
	public boolean isTorIP(String ip);

	/**
	 * @param indicator the value of the indicator
	 * @param iocType the type of the indicator
	 * @return the threat report of the indicator
	 */
	public ThreatReport threatReport(String indicator, IOCType iocType);
}
