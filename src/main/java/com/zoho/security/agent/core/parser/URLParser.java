/*
 * Parses an absolute URL text (e.g. a Referer header) into the agent's URL type, whose domain and
 * the URL itself are then checked against threat intelligence. The host is split into its public
 * suffix (tld), the registrable label (sld) and the labels below it (lld); a host that is an IP
 * address or has no known public suffix keeps only its full name.
 */
package com.zoho.security.agent.core.parser;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.zoho.security.agent.core.type.Domain;
import com.zoho.security.agent.core.type.URL;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class URLParser {

	private final String url;

	public URLParser(String url) {
		this.url = url;
	}

	/**
	 * @return the parsed URL, an agent {@link URL}
	 * @throws URISyntaxException when the text is not an absolute URL with a host
	 */
	public URL parse() throws URISyntaxException {
		URI uri = new URI(url.trim());
		if (uri.getScheme() == null || uri.getHost() == null) {
			throw new URISyntaxException(url, "Not an absolute URL with a host");
		}
		return new URL(url, uri.getScheme().toLowerCase(Locale.ROOT), parseDomain(uri.getHost()), uri.getPort(), uri.getRawPath(),
				parseQuery(uri.getRawQuery()), uri.getFragment());
	}

	private static Domain parseDomain(String host) {
		String name = host.toLowerCase(Locale.ROOT);
		if (name.startsWith("[") || InetAddresses.isInetAddress(name) || !InternetDomainName.isValid(name)) {
			return new Domain(name);
		}
		InternetDomainName domainName = InternetDomainName.from(name);
		if (!domainName.isUnderPublicSuffix()) {
			return new Domain(name);
		}
		String tld = domainName.publicSuffix().toString();
		String registrable = domainName.topPrivateDomain().toString();
		String sld = registrable.substring(0, registrable.length() - tld.length() - 1);
		String lld = name.length() > registrable.length() ? name.substring(0, name.length() - registrable.length() - 1) : null;
		return new Domain(name, tld, sld, lld);
	}

	private static Map<String, String[]> parseQuery(String rawQuery) {
		Map<String, String[]> parameters = new LinkedHashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return parameters;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			String[] values = parameters.get(name);
			if (values == null) {
				parameters.put(name, new String[] { value });
			} else {
				String[] more = java.util.Arrays.copyOf(values, values.length + 1);
				more[values.length] = value;
				parameters.put(name, more);
			}
		}
		return parameters;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return text;
		}
	}
}
