/*
 * Domain whose malicious verdict comes from a TIPAgent threat report, looked up on the first
 * isMalicious() call.
 */
package com.zoho.security.agent.core.type;

import com.zoho.security.tip.IOCType;
import com.zoho.security.tip.TIPAgent;

public class Domain extends com.zoho.security.core.type.Domain
{
	/**
	 * Null until the first lookup; later calls return the cached verdict without asking TIPAgent
	 * again.
	 */
	private Boolean isMalicious;

	public Domain(String domain, String tld, String sld, String lld)
	{
		super(domain, tld, sld, lld);
	}
	
	public Domain (String domain)
	{
		super(domain);
	}

	@Override
	public boolean isMalicious()
	{
		if(isMalicious == null)
		{
			isMalicious = TIPAgent.verdicts().threatReport(domain, IOCType.DOMAIN).isMalicious();
		}
		return isMalicious;
	}
}
