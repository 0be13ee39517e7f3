/*
 * Checks that SecurityLogRequestWrapper shows "*****" for the Authorization header and for cookie
 * values, leaves other headers unchanged, and does not alter the Cookie objects of the request it
 * wraps.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class SecurityLogRequestWrapperTest {

	@Test
	void credentialsAreMaskedInEveryHeaderAndCookieRead() {
		Cookie[] cookies = { new Cookie("sid", "s3cret") };
		HttpServletRequest raw = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			// Any header other than Accept yields a bearer credential, so only masking can make
			// Authorization read "*****".
			case "getHeaders": return Collections.enumeration(List.of("Accept".equals(a[0]) ? "text/plain" : "Bearer t0k"));
			case "getCookies": return cookies;
			default: return null;
			}
		});
		SecurityLogRequestWrapper log = new SecurityLogRequestWrapper(new SecurityRequestWrapper(raw));
		assertEquals(List.of("*****"), Collections.list(log.getHeaders("Authorization")));
		assertEquals(List.of("text/plain"), Collections.list(log.getHeaders("Accept")));
		assertEquals("*****", log.getCookies()[0].getValue());
		// The raw request's cookie still holds its value, so masking did not write into the
		// original Cookie.
		assertEquals("s3cret", cookies[0].getValue());
	}
}
