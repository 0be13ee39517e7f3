/*
 * One HTTP call from the agent to its control server (boot setting zoho.security.control.server.url
 * plus a relative path). Query parameters keep their order and may repeat. Every call carries the
 * agent's token from the broker's authenticator (Authorization: SystemAuth <token>) when it has
 * one, goes through the first configured HTTP proxy when there is one, and fails with a
 * WAFAgentServerCallException on a connection error or a non-2xx status. An error body of the form
 * {"code": "..."} names the server's error code, which becomes the exception's message.
 */
package com.zoho.security.agent.call;

import com.zoho.security.agent.AgentAuthenticator;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.lib.urlconnection.WAFProxyServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query parameters and headers collect in the object and are applied each time open builds a
 * connection, so they must be added before open is called.
 */
public abstract class WAFAgentServerCall {

	static final String PORTAL_ID = "portalId";
	static final String APP_ID = "appId";

	/**
	 * These are 10000 ms to connect and 60000 ms to read.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);
	private static final int READ_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(60);

	private final AgentBroker agentBroker;
	private final String relativeUrl;
	/**
	 * A list of entries rather than a map, so parameters keep their order and one name can appear
	 * several times.
	 */
	private final List<Map.Entry<String, String>> queryParams = new ArrayList<>();
	/**
	 * A header added again under the same name replaces the earlier value while keeping its
	 * original position.
	 */
	private final Map<String, String> headers = new LinkedHashMap<>();

	WAFAgentServerCall(AgentBroker agentBroker, String relativeUrl) {
		this.agentBroker = agentBroker;
		this.relativeUrl = relativeUrl;
	}

	public AgentBroker getAgentBroker() {
		return agentBroker;
	}

	public void addQueryParam(String name, String value) {
		queryParams.add(new SimpleEntry<>(name, value));
	}

	public void addPortalIdToQueryParam() {
		addQueryParam(PORTAL_ID, getPortalId());
	}

	public void addAppIdToQueryParam() {
		addQueryParam(APP_ID, getAppId());
	}

	public void addJsonRequestContentTypeHeader() {
		headers.put("Content-Type", "application/json; charset=UTF-8");
	}

	void addHeader(String name, String value) {
		headers.put(name, value);
	}

	String getPortalId() {
		return agentBroker.getAgentBootConfig().getPortalID();
	}

	/**
	 * -1 until the control server has sent the app's configuration.
	 */
	String getAppId() {
		SystemFirewallConfiguration systemConfiguration = agentBroker.getSystemConfiguration();
		// Falls back to -1 while the system configuration is still null.
		return String.valueOf(systemConfiguration != null ? systemConfiguration.getAppAutoId() : -1);
	}

	/**
	 * Parameters with a null value are left out entirely; for example (a,"1"), (b,null), (c,"x y")
	 * encodes as "a=1&c=x+y", because URLEncoder writes a space as '+'.
	 */
	static String encode(List<Map.Entry<String, String>> params) {
		StringBuilder encoded = new StringBuilder();
		for (Map.Entry<String, String> param : params) {
			if (param.getValue() == null) {
				continue;
			}
			if (encoded.length() > 0) {
				encoded.append('&');
			}
			encoded.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		return encoded.toString();
	}

	/**
	 * Only prepares the connection; nothing is sent until the caller writes a body or reads the
	 * response.
	 */
	HttpURLConnection open(String method) throws WAFAgentServerCallException {
		String host = agentBroker.getAgentBootConfig().getWAFControlServerHost();
		String query = encode(queryParams);
		try {
			// The "?" is added only when at least one non-null parameter was encoded.
			URL url = new URL(host + relativeUrl + (query.isEmpty() ? "" : "?" + query));
			SystemFirewallConfiguration systemConfiguration = agentBroker.getSystemConfiguration();
			List<WAFProxyServer> proxies = systemConfiguration != null ? systemConfiguration.getHttpProxyServerList() : null;
			// When proxies are configured, only the first one in the list is used.
			HttpURLConnection connection = (HttpURLConnection) (proxies != null && !proxies.isEmpty() ? url.openConnection(proxies.get(0).getProxy()) : url.openConnection());
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", "application/json");
			// These headers are set after Accept, so a header named Accept added by a caller
			// replaces the default.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// The Authorization header is set last, so it overrides any header of that name added
			// earlier.
			String token = getAuthToken();
			if (token != null) {
				connection.setRequestProperty("Authorization", AgentAuthenticator.AUTH_SCHEME + " " + token);
			}
			return connection;
		} catch (IOException | IllegalArgumentException e) {
			// A malformed URL and an illegal argument are both reported as a connection failure.
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CONNECTION_FAILED, e);
		}
	}

	/**
	 * Without an authenticator the call goes out with no Authorization header; an authenticator
	 * that fails turns into AUTHENTICATION_FAILED.
	 */
	private String getAuthToken() throws WAFAgentServerCallException {
		AgentAuthenticator authenticator = agentBroker.getAgentAuthenticator();
		try {
			return authenticator != null ? authenticator.getAuthToken() : null;
		} catch (WAFAgentException e) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.AUTHENTICATION_FAILED, e);
		}
	}

	/**
	 * Reads the answer of a sent request.
	 *
	 * @return the response body, "" when there is none
	 */
	String readResponse(HttpURLConnection connection) throws WAFAgentServerCallException {
		try {
			int status = connection.getResponseCode();
			if (status >= 200 && status < 300) {
				return read(connection.getInputStream());
			}
			String errorBody = read(connection.getErrorStream());
			String serverCode = null;
			try {
				// optString with a null default leaves serverCode null when the body is JSON
				// without a code field.
				serverCode = errorBody.isEmpty() ? null : new JSONObject(errorBody).optString("code", null);
			} catch (JSONException e) {
				// not a JSON error body; the status alone describes the failure
			}
			// Only this server code is given its own error code; every other failure is
			// SERVER_ERROR, with a message such as the server's code or "HTTP 503 from /path".
			if (WAFAgentServerCallErrorCode.WAF_AGENT_NOT_FOUND.name().equals(serverCode)) {
				throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.WAF_AGENT_NOT_FOUND);
			}
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.SERVER_ERROR,
					serverCode != null ? serverCode : "HTTP " + status + " from " + connection.getURL().getPath(), null);
		} catch (IOException e) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CONNECTION_FAILED, e);
		} finally {
			// Disconnects whatever the outcome, including after an exception has been thrown.
			connection.disconnect();
		}
	}

	/**
	 * A null stream, which can happen when there is no error body, is read as the empty string;
	 * the stream is closed once it has been read.
	 */
	private static String read(InputStream stream) throws IOException {
		if (stream == null) {
			return "";
		}
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
