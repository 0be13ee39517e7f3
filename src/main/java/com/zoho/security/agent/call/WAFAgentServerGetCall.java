/*
 * A GET call to the control server that answers with a JSON object.
 */
package com.zoho.security.agent.call;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WAFAgentServerGetCall extends WAFAgentServerCall {

	protected WAFAgentServerGetCall(AgentBroker agentBroker, String relativeUrl) {
		super(agentBroker, relativeUrl);
	}

	/**
	 * @return the response object; an empty body gives an empty object
	 */
	public JSONObject getData() throws WAFAgentServerCallException {
		String body = readResponse(open("GET")).trim();
		try {
			return body.isEmpty() ? new JSONObject() : new JSONObject(body);
		} catch (JSONException e) {
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.INVALID_RESPONSE, e);
		}
	}
}
