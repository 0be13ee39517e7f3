/*
 * Builds the agent's GET request for application configuration. The constructor snapshots
 * identity, version and heartbeat state from the AgentBroker. getResponseConfig turns that
 * snapshot into query parameters just before fetching, so state changed after construction is not
 * sent.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.call.WAFAgentServerGetCall;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.internal.util.ZohoLogsUtil;

import org.json.JSONObject;

public class WAFAppConfigRequest extends WAFAgentServerGetCall {

    public static final String APP_NAME = "appName";
    public static final String AGENT_VERSION = "agentVersion";
    public static final String PARAM_INCLUDE_PORTAL = "includePortal";
    public static final String LOG_SERVICE_NAME = "logServiceName";

    private String appName;
    private String agentIP;
    private int agentPort;
    private String agentUser;
    private String agentVersion;
    private String logServiceName;
    private Boolean controlMessageStatus = null;
    private String controlMessage = null;
    private String portalConfigVersion;
    private String appConfigVersion;
    private boolean isFirewallEnabled;


    public WAFAppConfigRequest(AgentBroker agent,String url) {
        super(agent,url);
        init(agent);
    }

    /**
     * Control message status and text and the portal and app config versions are read from the
     * heartbeat, so the request carries the result of the last executed control message and the
     * config versions the agent currently holds.
     */
    private void init(AgentBroker agent) {
        this.appName = agent.getAgentBootConfig().getAppName();
        AgentStateManager agentStateManager = agent.getAgentStateManager();
        WAFAgentMeta wafAgent = agentStateManager.getWAFAgent();
        this.agentIP = wafAgent.getIp();
        this.agentPort = wafAgent.getPort();
        this.agentUser = wafAgent.getUser();
        this.agentVersion = agentStateManager.getWAFAgentMilestone().getVersion();
        this.logServiceName = ZohoLogsUtil.getLogServiceName();
        this.controlMessageStatus = agentStateManager.getHeartBeat().getControlMessageStatus();
        this.controlMessage = agentStateManager.getHeartBeat().getControlMessage();
        this.portalConfigVersion = agentStateManager.getHeartBeat().getPortalConfigVersion();
        this.appConfigVersion = agentStateManager.getHeartBeat().getAppConfigVersion();
        this.isFirewallEnabled = agent.getAgentBootConfig().isHttpFWModuleEnabled();
    }

    /**
     * Agent version, log service name and both control message fields are added only when
     * non-null. The other values are added whatever they hold, and portal inclusion is always
     * requested as "true".
     */
    private void intQueryParams() {
        addPortalIdToQueryParam();
        addQueryParam(APP_NAME, this.appName);
        addQueryParam("agentIP", this.agentIP);
        addQueryParam("agentPort", String.valueOf(this.agentPort));
        addQueryParam("agentUser", this.agentUser);
        addQueryParam("appConfigVersion", this.appConfigVersion);
        addQueryParam("portalConfigVersion", this.portalConfigVersion);
        addQueryParam("agentUser", this.agentUser);
        if(this.agentVersion != null) {
            addQueryParam(AGENT_VERSION,this.agentVersion);
        }
        addQueryParam(PARAM_INCLUDE_PORTAL,"true");
        if(this.logServiceName != null) {
            addQueryParam(LOG_SERVICE_NAME,this.logServiceName);
        }
        if(this.controlMessageStatus != null) {
            addQueryParam("controlMessageStatus",this.controlMessageStatus.toString());
        }
        if(this.controlMessage != null) {
            addQueryParam("controlMessage",this.controlMessage);
        }
        // The flag is a primitive boolean, so it is always sent, as "true" or "false".
        addQueryParam("isHttpFirewallEnabled", this.isFirewallEnabled ? "true" : "false");

    }

    /**
     * Query parameters are added on every call, right before getData performs the request.
     */
    public JSONObject getResponseConfig() throws WAFAgentServerCallException {
        intQueryParams();
        return getData();
    }
}
