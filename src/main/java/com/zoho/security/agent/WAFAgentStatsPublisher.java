/*
 * Streams completed stats windows to "/waf/agent/stats" as a JSON request body, removing each
 * written entry from its accumulator once the call completes. send() adds the JSON content type header and the
 * portal, app and agent IP query parameters, then calls doCall, and the writeBody override
 * supplies the body. The body is an array with one object per accumulator, each holding
 * MEASUREMENT metadata and a VALUE array of KEY and STATS objects. Entries whose window has not
 * yet ended stay in the map for a later publish.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.call.WAFAgentServerPostCall;
import com.zoho.security.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.stats.WAFAgentStats;
import com.zoho.security.util.constant.CommonConstant;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.stats.IntWrapper;
import com.zoho.security.util.stats.Measurement;
import com.zoho.security.util.stats.StatsAccumulator;
import com.zoho.security.util.stats.StatsKeyBase;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * This is agent side class to send stats to agent server
 */
public class WAFAgentStatsPublisher extends WAFAgentServerPostCall {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentStatsPublisher.class.getName());

    private final WAFAgentStats agentStats;

    private final List<Runnable> writtenEntryRemovals = new ArrayList<>();

    public WAFAgentStatsPublisher(final AgentBroker agentBroker, final WAFAgentStats agentStats) {
        super(agentBroker, "/waf/agent/stats");
        this.agentStats = agentStats;
    }

    private void initHeaders() {
        addJsonRequestContentTypeHeader();
    }

    private void initParams() {
        addPortalIdToQueryParam();
        addAppIdToQueryParam();
        addQueryParam("agentIP", getAgentBroker().getAgentStateManager().getWAFAgent().getIp());
    }

    @Override
    protected void writeBody(final OutputStream os) throws IOException, GeneralException {
        // Encodes with CommonConstant.STD_CHARSET. The flush is needed because JSONWriter writes
        // into the writer's buffer, and the stream itself is left open for the caller.
        writtenEntryRemovals.clear();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, CommonConstant.STD_CHARSET);
        JSONWriter jsonWriter = new JSONWriter(outputStreamWriter);
        jsonWriter.array();
        Collection<StatsAccumulator> accumlatedStats = agentStats.getStatsAccumulators();
        for(StatsAccumulator statsAccumulator : accumlatedStats){
            writeStatsAccumulator(jsonWriter, statsAccumulator);
        }
        jsonWriter.endArray();
        outputStreamWriter.flush();
    }

    private void writeStatsAccumulator(final JSONWriter jsonWriter, final StatsAccumulator statsAccumulator) throws IOException, GeneralException {
        ConcurrentMap<StatsKeyBase, IntWrapper[]> map = statsAccumulator.getAsMap();
        jsonWriter.object();
        Measurement measurement = statsAccumulator.getMeasurement();
        jsonWriter.key("MEASUREMENT").value(measurement.getMeasurementMetaData());
        jsonWriter.key("VALUE");
        int totalPublishedCount = writeStatsMeasurement(jsonWriter, map);
        // Logs only when at least one entry was written, and the total adds up the first stat of
        // each written entry.
        if (totalPublishedCount > 0) {
            LOGGER.log(Level.FINE,"Agent Stats Publish Metric :: Measurement Name: {0}, Total Published Count: {1}", 
                new Object[]{measurement.getName(), totalPublishedCount});
        }
        jsonWriter.endObject();
    }
    
    private int writeStatsMeasurement(final JSONWriter jsonWriter, final ConcurrentMap<StatsKeyBase, IntWrapper[]> statsValue) throws IOException, WAFAgentServerCallException {
        int totalPublishedCount = 0;
        jsonWriter.array();        
        Iterator<Map.Entry<StatsKeyBase, IntWrapper[]>> iterator = statsValue.entrySet().iterator();
        try {
            while(iterator.hasNext()) {
                Map.Entry<StatsKeyBase, IntWrapper[]> entry = iterator.next();
                StatsKeyBase key = entry.getKey();
                // A window counts as complete once start plus duration is no later than now. For
                // example, start 1000 with a 60000 ms window is skipped until currentTimeMillis
                // reaches 61000.
                if ((key.startTimestamp + key.getMeasurement().getWindowDuration().toMillis()) > System.currentTimeMillis()) {
                    // Collecting completed window entries only
                    continue;
                }
                jsonWriter.object();
                jsonWriter.key("KEY").value(key.toJson());
                List<Integer> value = getValue(entry.getValue());
                jsonWriter.key("STATS").value(new JSONArray(value));
                jsonWriter.endObject();
                // Records the removal of the written entry, which runs only after the server
                // call completes.
                final IntWrapper[] writtenValue = entry.getValue();
                writtenEntryRemovals.add(() -> statsValue.remove(key, writtenValue));
                totalPublishedCount += value.get(0).intValue();
            }
        } catch(JSONException | IllegalArgumentException | IllegalAccessException ex) {
            LOGGER.log(Level.SEVERE, "Exeption occured when writing agent stats in agent server call");
            throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.BODY_PARAM_INIT_FAILED, ex);
        }
        jsonWriter.endArray();
        return totalPublishedCount;
    }
    
    private List<Integer> getValue(final IntWrapper[] valueWrappers) {
        // Copies each wrapper's current int in order, so position i in STATS matches wrapper i.
        List<Integer> value = new ArrayList<>(valueWrappers.length);
        for(int i=0; i<valueWrappers.length; i++) {
            value.add(i, valueWrappers[i].get());
        }
        return value;
    }

    public void send() throws IOException, WAFAgentServerCallException, WAFAgentException {
        initHeaders();
        initParams();
        doCall();
        for (Runnable removal : writtenEntryRemovals) {
            removal.run();
        }
        writtenEntryRemovals.clear();
    }
}
