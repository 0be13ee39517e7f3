/*
 * Fails a request whose client address threat intelligence reports as malicious. An address that
 * is not malicious but has threat indicators (grey listed) passes, and a suspected "Grey Listed
 * Remote IP" event is recorded on the current API transaction when there is one.
 */
package com.zoho.security.api.protection;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.core.type.IP;
import com.zoho.security.api.http.AppProtectionValidator;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.event.AppAPIAccessEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteIPProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(RemoteIPProtectionValidator.class.getName());

	public RemoteIPProtectionValidator(RemoteIPProtectionRule rule, HttpAPIDefinition apiDefinition) {
		super(rule, apiDefinition);
	}

	@Override
	public boolean checkProtection() {
		IP ip = new IP(apiDefinition.getRemoteAddr());
		if (ip.isMalicious()) {
			return false;
		}
		if (ip.isProxy()) {
			LOGGER.log(Level.WARNING, "Grey listed remote IP. Http API : {0}, Method : {1}, Remote IP : {2}",
					new Object[] { apiDefinition.getURI(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr() });
			WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
			if (apiTransaction != null) {
				apiTransaction.trackSuspectedEvent(new AppAPIAccessEvent(AppProtectionValidator.GREY_LISTED_REMOTE_IP, apiDefinition));
			}
		}
		return true;
	}
}
