/*
 * Implements the store interface without keeping anything: writes are discarded, and reads rebuild
 * agent meta and heartbeat from the live objects held by AgentStateManager, formatted with this
 * provider's formatter.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryDataStore implements DataStoreProvider {

    private static final Logger LOGGER = Logger.getLogger(InMemoryDataStore.class.getName());
    private final AgentStateManager agentStateManager;

    InMemoryDataStore(AgentStateManager agentStateManager) {
        this.agentStateManager = agentStateManager;
    }

    @Override
    public void storeAgentMeta(DataFormat data) {
    }

    @Override
    public DataFormat readAgentMeta() {

        // Returns null whenever the state manager holds no agent, so callers must handle null, not
        // an empty record; readHeartBeat follows the same rule.
        if (agentStateManager.getWAFAgent() == null) {
            return null;
        }
        return agentStateManager.getWAFAgent().getData(getFormatter());

    }

    @Override
    public void storeHeartBeat(DataFormat data) throws WAFAgentStoreException {
    }

    @Override
    public DataFormat readHeartBeat() {

        if (agentStateManager.getHeartBeat() == null) {
            return null;
        }
        return agentStateManager.getHeartBeat().getData(getFormatter());

    }

    @Override
    public void storeAppPackages(Collection<DataFormat> data) {
    }

    @Override
    public Collection<DataFormat> readAppPackages() {
        // Package lists are never kept, so both package reads always return an empty immutable
        // list, whatever was passed to the store methods.
        return Collections.emptyList();
    }

    @Override
    public void storeAgentPackages(Collection<DataFormat> data) {
    }

    @Override
    public Collection<DataFormat> readAgentPackages() {
        return Collections.emptyList();
    }

    @Override
    public void deleteStore() {
        LOGGER.log(Level.INFO, "In-memory data store cleared");
    }

}
