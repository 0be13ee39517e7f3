/*
 * A state manager that differs from AgentStateManager only by reporting a ZohoFWMilestone as the
 * agent milestone. All other state handling comes from the base class through the broker passed
 * in.
 */
package com.zoho.security.internal;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.AgentStateManager;
import com.zoho.security.agent.WAFAgentMilestone;
import com.zoho.security.agent.error.WAFAgentException;

public class SecurityFrameworkDataStore extends AgentStateManager {
    
    public SecurityFrameworkDataStore(AgentBroker agentbroker) throws WAFAgentException {
        super(agentbroker);
    }
    
    @Override
    protected WAFAgentMilestone discoverWAFAgentMilestone() {
        return new ZohoFWMilestone();
    }
   
}
