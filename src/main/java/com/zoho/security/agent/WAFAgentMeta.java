/*
 * Who this agent is: the OS user and address:port it runs as, and the application (service) it
 * protects. The agent id is user@ip:port. Stored with the agent's state, so that state left by a
 * different identity is recognised and discarded.
 */
package com.zoho.security.agent;

import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

public final class WAFAgentMeta {

    public static final String AGENT_ID = "AGENT_ID";
    public static final String USER = "USER";
    public static final String IP = "IP";
    public static final String PORT = "PORT";
    public static final String SERVICE_NAME = "SERVICE_NAME";

    private final String agentId;
    private final String user;
    private final String ip;
    private final int port;
    private final String serviceName;

    public WAFAgentMeta(String agentId, String user, String ip, int port, String serviceName) {
        this.agentId = agentId;
        this.user = user;
        this.ip = ip;
        this.port = port;
        this.serviceName = serviceName;
    }

    public WAFAgentMeta(DataFormat data) {
        this.agentId = data.getString(AGENT_ID);
        this.user = data.getString(USER);
        this.ip = data.getString(IP);
        this.port = WAFCommonUtil.toInt(data.get(PORT));
        this.serviceName = data.getString(SERVICE_NAME);
    }

    public String getAgentId() {
        return agentId;
    }

    public String getUser() {
        return user;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(AGENT_ID, agentId);
        data.put(USER, user);
        data.put(IP, ip);
        data.put(PORT, port);
        data.put(SERVICE_NAME, serviceName);
        return data;
    }
}
