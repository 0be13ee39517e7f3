/*
 * Posts a batch of live attack records to the agent server's live attack endpoint as a single JSON
 * array. send() sets the JSON content type header, then adds the portal id, app id and the agent's
 * IP as query parameters, and only then calls the inherited doCall(). writeBody overrides the
 * inherited body hook and streams every record in the constructor's collection as one element of
 * that array.
 */
package com.zoho.security.agent.attack;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentMeta;
import com.zoho.security.agent.call.WAFAgentServerPostCall;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.util.constant.CommonConstant;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.FormatFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;

import org.json.JSONObject;
import org.json.JSONWriter;

public class LiveAttackSender extends WAFAgentServerPostCall {

    private final Collection<LiveAttack> liveAttacks;


    public LiveAttackSender(AgentBroker agent, Collection<LiveAttack> liveAttacks) {
        super(agent, "/waf/agent/liveAttack");
        this.liveAttacks = liveAttacks;
    }

    private void initHeaders() {
        addJsonRequestContentTypeHeader();
    }

    private void initParams() {
        addPortalIdToQueryParam();
        addAppIdToQueryParam();
        WAFAgentMeta agent = getAgentBroker().getAgentStateManager().getWAFAgent();
        addQueryParam("agentIP", agent.getIp());
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException, GeneralException {
        // Bytes are encoded with CommonConstant.STD_CHARSET, and the writer is never closed, so os
        // stays open for the caller.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, CommonConstant.STD_CHARSET);
        JSONWriter jsonWriter = new JSONWriter(outputStreamWriter);

        jsonWriter
            .array();

        // An empty collection still yields a valid body, the empty array "[]".
        for (LiveAttack liveAttack : liveAttacks) {
            // The cast expects the JSON form's original object to be a JSONObject, and any other
            // type throws ClassCastException midway through the array.
            JSONObject liveAttackObj = (JSONObject) liveAttack.getData(FormatFactory.JSON).getOriginal();
            jsonWriter.value(liveAttackObj);
        }
        jsonWriter.endArray();
        // JSONWriter only fills the OutputStreamWriter's buffer, so without this flush the array
        // could stay buffered and never reach os.
        outputStreamWriter.flush();
    }

    public void send() throws IOException, WAFAgentServerCallException, WAFAgentException {
        // Headers and query parameters must be in place before doCall() runs, so this order is
        // required.
        initHeaders();
        initParams();
        doCall();
    }
}
