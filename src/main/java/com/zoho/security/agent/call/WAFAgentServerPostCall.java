/*
 * A POST call to the control server. By default the body is the form-encoded body parameters;
 * calls that send JSON override writeBody and stream it (without closing the stream). The response
 * body is not used.
 */
package com.zoho.security.agent.call;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.util.error.GeneralException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class WAFAgentServerPostCall extends WAFAgentServerCall {

	/**
	 * Kept in the order they were added, and a name may repeat, just as with query parameters.
	 */
	private final List<Map.Entry<String, String>> bodyParams = new ArrayList<>();

	protected WAFAgentServerPostCall(AgentBroker agentBroker, String relativeUrl) {
		super(agentBroker, relativeUrl);
	}

	public void addBodyParam(String name, String value) {
		bodyParams.add(new SimpleEntry<>(name, value));
	}

	public void addPortalIDToBodyParam() {
		addBodyParam(PORTAL_ID, getPortalId());
	}

	public void addAppIdToBodyParam() {
		addBodyParam(APP_ID, getAppId());
	}

	/**
	 * Writes the same encoding as the query string, so parameters whose value is null are dropped
	 * from the body.
	 */
	protected void writeBody(OutputStream os) throws IOException, GeneralException {
		os.write(encode(bodyParams).getBytes(StandardCharsets.UTF_8));
	}

	public void doCall() throws WAFAgentServerCallException {
		// The form content type is added only when there are body parameters, and it has to be
		// added before open, because open copies the headers onto the connection.
		if (!bodyParams.isEmpty()) {
			addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}
		HttpURLConnection connection = open("POST");
		connection.setDoOutput(true);
		// Closing the stream ends the request body before readResponse sends it and reads the
		// answer.
		try (OutputStream os = connection.getOutputStream()) {
			writeBody(os);
		} catch (IOException e) {
			// Disconnects here because readResponse, which would otherwise disconnect, is never
			// reached on this path.
			connection.disconnect();
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CONNECTION_FAILED, e);
		} catch (GeneralException e) {
			connection.disconnect();
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.BODY_PARAM_INIT_FAILED, e);
		}
		// Throws on a non-2xx status; a successful body is read and then discarded.
		readResponse(connection);
	}
}
