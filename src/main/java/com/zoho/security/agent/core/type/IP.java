/*
 * IP address whose threat checks query TIPAgent lazily, caching the threat report and the Tor
 * verdict in the instance.
 */
package com.zoho.security.agent.core.type;

import com.zoho.security.tip.IOCType;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.tip.ThreatReport;

public class IP extends com.zoho.security.core.type.IP
{
	/**
	 * Null means not yet fetched; once fetched, one report serves the malicious, proxy and bot
	 * checks.
	 */
	private ThreatReport threatReport = null;
	private Boolean      isTor        = null;

	public IP(String ipValue)
	{
		super(ipValue);
	}

	@Override
	public boolean isMalicious()
	{
		return threatReport().isMalicious();
	}

	@Override
	public boolean isTor()
	{
		if(isTor == null)
		{
			isTor = TIPAgent.verdicts().isTorIP(ipValue);
		}
		return isTor;
	}

	@Override
	public boolean isProxy()
	{
		// Proxy and bot checks always agree: both ask whether the cached report holds any
		// indicators.
		return threatReport().hasIndicators();
	}

	@Override
	public boolean isBot()
	{
		return threatReport().hasIndicators();
	}
	
	private ThreatReport threatReport()
	{
		if(threatReport == null)
		{
			threatReport = TIPAgent.verdicts().threatReport(ipValue, isIPv4() ? IOCType.IPV4 : IOCType.IPV6);
		}
		return threatReport;
	}
}
