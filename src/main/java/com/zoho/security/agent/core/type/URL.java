/*
 * URL whose malicious verdict is fetched from TIPAgent on the first call and cached afterwards.
 */
package com.zoho.security.agent.core.type;

import com.zoho.security.core.type.Url;
import com.zoho.security.tip.IOCType;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.util.URLUtil;

import java.util.Map;

public class URL extends Url
{
	private Boolean isMalicious;

	public URL(String url, String scheme, Domain domain, int port, String path, Map<String, String[]> queryString, String fragment)
	{
		super(url, scheme, domain, port, path, queryString, fragment);
	}

	@Override
	public boolean isMalicious()
	{
		if(isMalicious == null)
		{
			// The full URL is encoded with URLUtil before the lookup, so the report is keyed on
			// the encoded form; a null field marks a lookup not yet done.
			isMalicious = TIPAgent.verdicts().threatReport(URLUtil.getEncodedUrl(super.getUrl()), IOCType.URL).isMalicious();
		}
		return isMalicious;
	}
}
