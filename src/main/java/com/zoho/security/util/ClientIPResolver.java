/*
 * Chooses the client IP of a request. It uses the peer address when no proxies are configured or
 * the X-Forwarded-For header is missing or empty. Otherwise it uses the header's first entry, but
 * only when the peer and every later entry are allowed proxies; any other chain falls back to the
 * peer and is marked invalid. A rejected chain and a non-IPv4 result are each logged at most once
 * per JVM through AtomicBoolean flags shared by all threads. Each result comes back as an
 * immutable Resolution.
 */
package com.zoho.security.util;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves the IP that identifies the client of a request, out of the peer
 * address and the {@code X-Forwarded-For} header the peer supplied.
 */
public final class ClientIPResolver {
	
	private static final Logger LOGGER = Logger.getLogger(ClientIPResolver.class.getName());

	public static final String X_FORWARDED_FOR = "X-Forwarded-For";

	/**
	 * Splits on commas, trims entries and drops empty ones; e.g. "C, ,P1" gives [C, P1].
	 */
	private static final Splitter X_FORWARDED_FOR_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

	/**
	 * Set by the first non-IPv4 client IP; stays set for the JVM's lifetime.
	 */
	private static final AtomicBoolean NON_IPV4_LOGGED = new AtomicBoolean(false);

	/**
	 * One flag shared by both rejection messages, so only whichever rejection happens first is
	 * ever logged.
	 */
	private static final AtomicBoolean INVALID_CHAIN_LOGGED = new AtomicBoolean(false);

	private ClientIPResolver() {
	}

	/**
	 * Resolves the client IP out of the peer address and, when the request
	 * came through allowed proxies, the {@code X-Forwarded-For} header.
	 * @param peerIP the peer address (&quot;Remote IP&quot;)
	 * @param proxyIPList the allowed proxy IP addresses
	 * @param xForwardedForHeader the value of the {@code X-Forwarded-For} header,
	 *        possibly invalid or empty
	 * @return the resolved client IP
	 */
	public static Resolution resolve(String peerIP, List<String> proxyIPList, String xForwardedForHeader) {

		// Either missing input returns the peer address with a valid chain.
		if (!WAFCommonUtil.isValid(proxyIPList) || !WAFCommonUtil.isValid(xForwardedForHeader)) {
			// When no proxy has been configured or no X-Forwarded-For
			// header was set, pick the peer address itself.
			return resolution(peerIP, true);
		}

		// Checking trusted proxy IP from the request to check whether this is a legitimate proxy request
		List<String> ipList = X_FORWARDED_FOR_SPLITTER.splitToList(xForwardedForHeader);

		// A header made only of commas and spaces splits to nothing and counts as absent.
		if(ipList.isEmpty()) {
			return resolution(peerIP, true);
		}
		else if (!proxyIPList.contains(peerIP)) {
			// Check whether the remote IP is one of the allowed proxies.
			noticeInvalidChainOnce("This is a proxy request. Remote IP {0} is not allowed. Logged once per JVM.", peerIP);
			// A peer that is not an allowed proxy could have written any header, so the header is
			// ignored and the peer becomes the client IP.
			return resolution(peerIP, false);
		}
		else {
			// Skip the first one as it is always the client
			for(String forwardedForIP : ipList.subList(1, ipList.size())){
				// The chain is invalid if a proxy IP from the X-Forwarded-For header is not in the list.
				if(!proxyIPList.contains(forwardedForIP)){
					// The peer was checked above, so this loop checks only the hops in entries 1
					// onward; entry 0 is the claimed client and need not be a proxy.
					noticeInvalidChainOnce("This is a proxy request. Proxy IP {0} from 'X-Forwarded-For' header is not allowed. Logged once per JVM.", forwardedForIP);
					return resolution(peerIP, false);
				}
			}
		}
		// Example: peer P2 and entry P1 both allowed, header "C, P1", so the client IP is C and
		// the chain is valid.
		return resolution(ipList.get(0), true);
	}

	/**
	 * Logs only the first rejected proxy chain of the JVM.
	 */
	private static void noticeInvalidChainOnce(String cause, String offending) {

		// The plain get skips the compareAndSet once a message is logged; the compareAndSet lets
		// only one of several racing threads log.
		if (!INVALID_CHAIN_LOGGED.get() && INVALID_CHAIN_LOGGED.compareAndSet(false, true)) {
			LOGGER.log(Level.SEVERE, cause, offending);
		}
	}

	private static Resolution resolution(String clientIP, boolean proxyChainValid) {
		
		// The compareAndSet comes last, so the flag is only set for a non-null value that fails
		// the IPv4 check; IPv6 addresses trigger it, null does not.
		if (!NON_IPV4_LOGGED.get() && (clientIP != null) && !IPUtil.isValidIPv4(clientIP) && NON_IPV4_LOGGED.compareAndSet(false, true)) {
			LOGGER.log(Level.WARNING, "Client IP {0} is not an IPv4 literal. It is used as the rate limit key as it stands. Logged once per JVM.", clientIP);
		}
		return new Resolution(clientIP, proxyChainValid);
	}

	/**
	 * The outcome of this resolution
	 */
	public static final class Resolution {

		/**
		 * Either the header's first entry or the peer address as given, possibly null when peerIP
		 * was null.
		 */
		private final String clientIP;

		private final boolean proxyChainValid;

		/**
		 * Private so that every result is built through resolution() and passes its IPv4 check.
		 */
		private Resolution(String clientIP, boolean proxyChainValid) {
			this.clientIP = clientIP;
			this.proxyChainValid = proxyChainValid;
		}

		/**
		 * @return the resolved client IP
		 */
		public String getClientIP() {
			return clientIP;
		}

		/**
		 * @return {@code false} when the request's proxy chain was not allowed,
		 *         in which case the peer address was used as the client IP
		 */
		public boolean isProxyChainValid() {
			return proxyChainValid;
		}

		@Override
		public String toString() {
			return "Resolution [clientIP=" + clientIP + ", proxyChainValid=" + proxyChainValid + "]";
		}
	}
}
