package com.zoho.security.rasp;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentBootConfigurationImpl;
import com.zoho.security.agent.ZSecContextManager;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.api.http.HttpAPIRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OFFLINE agent whose build configuration enables RASP with one policy of every kind, all with
 * the given action, and the request context the lib wrappers run in.
 */
public final class RASPTestAgent {

    public final AgentBroker broker;

    public RASPTestAgent(Path dir, String action) throws Exception {
        Path build = Files.createDirectories(dir.resolve("build-" + action));
        Files.writeString(build.resolve("waf-config.json"), "{\"PORTAL\":{\"CONFIGURATION\":[{\"NAME\":\"event.queue.size\",\"VALUE\":\"50\"}]},"
                + "\"APP\":{\"APP_AUTO_ID\":1,\"RASP_CONFIGURATION\":{\"CONFIGURATION\":[{\"NAME\":\"rasp.enable\",\"VALUE\":\"true\"}],"
                + "\"SSRF_POLICY\":[{\"NAME\":\"ssrf\",\"ACTION\":\"" + action + "\",\"URL_RULES\":[{\"NAME\":\"metadata\",\"REGEX\":\"169\\\\.254\\\\.169\\\\.254\"}]}],"
                + "\"SQL_INJECTION_POLICY\":[{\"NAME\":\"sqli\",\"ACTION\":\"" + action + "\"}],"
                + "\"FILE_PATH_TRAVERSAL_POLICY\":[{\"NAME\":\"path\",\"ACTION\":\"" + action + "\"}],"
                + "\"CODE_INJECTION_POLICY\":[{\"NAME\":\"ognl\",\"ACTION\":\"" + action + "\"}],"
                + "\"IDOR_POLICY\":[{\"NAME\":\"idor\",\"ACTION\":\"" + action + "\",\"ALLOWED_DATASPACES\":[\"shared\"]}]}}}");
        Path zsec = Files.writeString(dir.resolve("zsec-" + action + ".properties"), "zoho.security.app.name=rasp-test\nzoho.security.portal.id=1\n"
                + "zoho.security.agent.mode=OFFLINE\nzoho.security.remote.db.location=${home}/zsec-rasp-test-" + action + "\n"
                + "zoho.security.build.config.location=" + build + "\n");
        this.broker = new AgentBroker(new WAFAgentBootConfigurationImpl(zsec.toString()));
    }

    /**
     * Starts the context of a request with the given parameters (name, value, name, value...).
     */
    public void startRequest(String... parameters) {
        ZSecContextManager.startContextAndSetTransaction(broker, true, "test");
        Map<String, String[]> parameterMap = new LinkedHashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            parameterMap.put(parameters[i], new String[]{parameters[i + 1]});
        }
        HttpAPIRequest request = new HttpAPIRequest();
        request.setParameterMap(parameterMap);
        ZSecTransaction.getAPITransaction().setCurrentRequest(request);
    }

    /**
     * Completes the request (tracked attacks go to the event queue) and returns how many events
     * the queue then holds.
     */
    public int completeRequest() {
        ZSecContextManager.remove();
        return broker.getTaskManager().getEventQueue().size();
    }

    public RASPConfiguration getRASPConfiguration() {
        return broker.getCurrentConfig().getSystemFWConfig().getRASPConfiguration();
    }
}
