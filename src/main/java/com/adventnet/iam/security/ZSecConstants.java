/*
 * Constants of the security filter shared across its classes. WAF_URLS are the paths the WAF
 * itself serves to clients (the captcha challenge and report endpoints), which must stay
 * reachable even for a source the rate limiters have locked, so it can solve the challenge.
 */
package com.adventnet.iam.security;

import com.zoho.security.util.constant.AppConstant;

import java.util.Set;

public final class ZSecConstants {

	public static final Set<String> WAF_URLS = Set.of(
			AppConstant.AGENT_SCOPED_URLS.CAPTCHA_URL.getUrl(),
			AppConstant.AGENT_SCOPED_URLS.CAPTCHA_CHALLENGE.getUrl(),
			AppConstant.AGENT_SCOPED_URLS.CAPTCHA_REPORT.getUrl());

	private ZSecConstants() {
	}
}
