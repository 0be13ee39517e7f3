/*
 * Process-wide registry of authentication providers, keyed by the name a policy uses for them
 * (their class name). Policies look a provider up first and register a freshly loaded instance
 * only when none is registered yet, so every policy naming the same provider shares one instance.
 */
package com.zoho.security.api.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared name-to-provider map.
 */
public final class AuthenticationProviderRegistry {

	private static final Map<String, AuthenticationProvider> PROVIDERS = new ConcurrentHashMap<>();

	private AuthenticationProviderRegistry() {
	}

	/**
	 * @return the provider registered under {@code name}, or {@code null} when there is none or the
	 *         name is {@code null}
	 */
	public static AuthenticationProvider getAuthenticationProvider(String name) {
		return name == null ? null : PROVIDERS.get(name);
	}

	/**
	 * Registers {@code provider} under {@code name} unless a provider is already registered there;
	 * the first registration wins.
	 *
	 * @throws IllegalArgumentException when the name or the provider is {@code null}
	 */
	public static void addAuthenticationProvider(String name, AuthenticationProvider provider) {
		if (name == null || provider == null) {
			throw new IllegalArgumentException("Authentication provider name and instance are required");
		}
		PROVIDERS.putIfAbsent(name, provider);
	}
}
