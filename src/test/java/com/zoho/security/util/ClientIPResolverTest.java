/*
 * Checks ClientIPResolver's choice between the peer address and the X-Forwarded-For client.
 */
package com.zoho.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientIPResolverTest {

	private static final String PROXY_1 = "10.0.0.1";

	private static final String PROXY_2 = "10.0.0.2";

	/**
	 * The peers whose X-Forwarded-For header is believed.
	 */
	private static final List<String> PROXIES = Arrays.asList(PROXY_1, PROXY_2);

	@Test
	void usesThePeerWhenThereIsNoProxyOrNoHeader() {
		// An empty or null proxy list, a null or blank header, or a header of only commas and
		// spaces each give the peer, with the chain still valid.
		assertResolved(PROXY_1, true, ClientIPResolver.resolve(PROXY_1, Collections.emptyList(), "203.0.113.5"));
		assertResolved(PROXY_1, true, ClientIPResolver.resolve(PROXY_1, null, "203.0.113.5"));
		assertResolved(PROXY_1, true, ClientIPResolver.resolve(PROXY_1, PROXIES, null));
		assertResolved(PROXY_1, true, ClientIPResolver.resolve(PROXY_1, PROXIES, "   "));
		assertResolved(PROXY_1, true, ClientIPResolver.resolve(PROXY_1, PROXIES, " , ,"));
	}

	@Test
	void takesTheFirstEntryWhenThePeerAndEveryLaterHopAreAllowed() {
		assertResolved("203.0.113.5", true, ClientIPResolver.resolve(PROXY_2, PROXIES, " 203.0.113.5 , 10.0.0.1"));
		assertResolved("2001:db8::1", true, ClientIPResolver.resolve(PROXY_1, PROXIES, "2001:db8::1"));
	}

	@Test
	void fallsBackToThePeerWhenAHopIsNotAnAllowedProxy() {
		// The peer itself is not a proxy, so its header is ignored.
		assertResolved("198.51.100.7", false, ClientIPResolver.resolve("198.51.100.7", PROXIES, "203.0.113.5"));
		// A hop after the claimed client is not a proxy.
		assertResolved(PROXY_1, false, ClientIPResolver.resolve(PROXY_1, PROXIES, "203.0.113.5, 198.51.100.7, 10.0.0.2"));
	}

	/**
	 * Checks both the chosen address and the chain-validity flag.
	 */
	private static void assertResolved(String clientIP, boolean chainValid, ClientIPResolver.Resolution resolution) {
		assertEquals(clientIP, resolution.getClientIP());
		assertEquals(chainValid, resolution.isProxyChainValid());
	}
}
