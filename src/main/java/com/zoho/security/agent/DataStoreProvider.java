/*
 * Storage contract used by AgentStateManager for agent meta, heartbeat and the app and agent
 * package lists, implemented by FileDataStore and InMemoryDataStore. Reads and writes exchange
 * DataFormat objects, and deleteStore wipes all stored state.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;

public interface DataStoreProvider {


    void storeAgentMeta(DataFormat data) throws WAFAgentStoreException;

    DataFormat readAgentMeta() throws GeneralException;

    void storeHeartBeat(DataFormat data) throws WAFAgentStoreException;

    DataFormat readHeartBeat() throws GeneralException;

    void storeAppPackages(Collection<DataFormat> data) throws WAFAgentStoreException;

    Collection<DataFormat> readAppPackages() throws WAFAgentStoreException;

    void storeAgentPackages(Collection<DataFormat> data) throws WAFAgentStoreException;

    Collection<DataFormat> readAgentPackages() throws  WAFAgentStoreException;

    void deleteStore();

    /**
     * AgentStateManager serializes with its own JSON formatter rather than calling this, so
     * overriding it alone does not change what that class writes.
     */
    default FormatFactory getFormatter() {
        return FormatFactory.JSON;
    }
}
