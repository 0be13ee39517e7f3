/*
 * Proves the agent's identity to the control server: every server call asks for a token and sends
 * it in its Authorization header. A null token means the call goes without one (no key configured).
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;

public interface AgentAuthenticator {

    /**
     * The authentication scheme the token is sent under.
     */
    String AUTH_SCHEME = "SystemAuth";

    String getAuthToken() throws WAFAgentException;
}
