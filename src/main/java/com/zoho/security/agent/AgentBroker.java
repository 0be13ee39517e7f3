/*
 * The agent: built once from its boot configuration, it owns the agent's state (identity and
 * heartbeat), its caches, its configuration, the captcha manager, the API security handler and the
 * background tasks, and answers the agent's administrative URLs. The constructor builds them in
 * dependency order: state manager, authenticator, cache manager, trace-id generator, configuration
 * manager (build configuration, plus the fetched one unless offline), captcha manager, API security
 * handler, task manager; then it starts the schedulers and, unless the mode is OFFLINE, the
 * registration and heartbeat task; the finished broker becomes the one getInstance returns. Stores
 * are files when the boot configuration allows file access, and fall back to memory when a file
 * store fails (updateStore(true)); each heartbeat then tries the files again (updateStore(false)).
 * Subclasses may supply their own state manager, configuration manager, authenticator and captcha
 * manager through the protected factory methods, which run inside this constructor and may use only
 * getAgentBootConfig().
 */
package com.zoho.security.agent;

import com.zoho.security.agent.config.ControlMessageManager;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.config.WAFConfiguration;
import com.zoho.security.agent.config.WAFConfigurationManager;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.security.agent.error.WAFAgentInitialisationException;
import com.zoho.security.agent.error.WAFAgentInitialisationException.WAFAgentInitialisationErrorCode;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.APISecurityConfigurationXMLWriter;
import com.zoho.security.apisecurity.APISecurityHandler;
import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.captcha.CaptchaManager;
import com.zoho.security.captcha.CaptchaStore;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.constant.AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE;
import com.zoho.security.util.constant.AppConstant;
import com.zoho.security.util.error.GeneralException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentBroker {

    private static final Logger LOGGER = Logger.getLogger(AgentBroker.class.getName());

    private static volatile AgentBroker instance;

    private final WAFAgentBootConfiguration agentBootConfig;
    private final Object heartBeatLock = new Object();
    private volatile boolean forcedInMemory = false;
    private volatile boolean pushInProgress = false;

    private AgentStateManager agentStateManager;
    private AgentAuthenticator agentAuthenticator;
    private CacheManager cacheManager;
    private TraceIdGenerator traceIdGenerator;
    private WAFConfigurationManager configurationManager;
    private CaptchaManagerController captchaManagerController;
    private volatile APISecurityHandler apiSecurityHandler;
    private TaskManager taskManager;
    private volatile Properties properties = new Properties();

    public AgentBroker(WAFAgentBootConfiguration agentBootConfig) throws WAFAgentException {
        if (agentBootConfig == null) {
            throw new WAFAgentInitialisationException(WAFAgentInitialisationErrorCode.INVALID_BOOT_CONFIGURATION);
        }
        this.agentBootConfig = agentBootConfig;
        agentBootConfig.validateProperty();

        // May call updateStore(true) while it is being built, before the field below is set.
        this.agentStateManager = newAgentStateManager(this);
        this.agentAuthenticator = getNewAgentAuthenticator();
        this.cacheManager = new CacheManager(this);
        this.traceIdGenerator = new TraceIdGenerator();
        this.configurationManager = newConfigurationManager(this);

        this.captchaManagerController = new CaptchaManagerController(new CaptchaStore(cacheManager.getDataCache().getCaptchaPoolDir()));
        this.captchaManagerController.reinitCaptchaManager(getSystemConfiguration());
        reinitAPISecurityHandler(getSystemConfiguration());

        this.taskManager = new TaskManager(this);
        initAgentSchedulersTask();
        initCaptchaSchedulers();
        if (isHeartBeatRequired()) {
            WAFAgentHeartBeat heartBeat = agentStateManager.getHeartBeat();
            taskManager.reInitRegistrationAndHeartBeatScheduler(0, !heartBeat.isAgentRegistered() || !heartBeat.isConfigValid());
            if (heartBeat.isAgentRegistered()) {
                initOnlineAgentSchedulers();
            }
        }
        instance = this;
        LOGGER.log(Level.INFO, "WAF agent started. App: {0}, mode: {1}, offline: {2}",
                new Object[] { agentBootConfig.getAppName(), agentBootConfig.getAgentMode(), agentBootConfig.isAgentOfflineMode() });
    }

    /**
     * @return the most recently built broker
     */
    public static AgentBroker getInstance() throws WAFAgentException {
        AgentBroker broker = instance;
        if (broker == null) {
            throw new WAFAgentInitialisationException(WAFAgentInitialisationErrorCode.AGENT_NOT_INITIALIZED);
        }
        return broker;
    }

    protected AgentStateManager newAgentStateManager(AgentBroker agentBroker) throws WAFAgentException {
        return new AgentStateManager(agentBroker);
    }

    protected WAFConfigurationManager newConfigurationManager(AgentBroker agentBroker) throws WAFAgentException {
        return new WAFConfigurationManager(agentBroker);
    }

    /**
     * Signs server calls with the boot configuration's intra-DC private key (base64 PKCS#8 RSA)
     * when it has one; without one, calls go unauthenticated.
     */
    protected AgentAuthenticator getNewAgentAuthenticator() throws WAFAgentException {
        if (!(agentBootConfig instanceof WAFAgentBootConfigurationImpl)) {
            return null;
        }
        WAFAgentBootConfigurationImpl bootConfig = (WAFAgentBootConfigurationImpl) agentBootConfig;
        String key = bootConfig.getIntraDCSystemAuthKey();
        if (!WAFCommonUtil.isValid(key)) {
            return null;
        }
        PrivateKey privateKey;
        try {
            byte[] encoded = Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new WAFAgentException(WAFAgentErrorCode.SYSTEM_AUTH_KEY_INITIALIZATION_FAILED, e);
        }
        return new IntraDCSystemAuthenticator(bootConfig.getAppName(), bootConfig.getIntraDCSystemAuthAlgorithm(), privateKey, false);
    }

    protected CaptchaManager newCaptchaManager(CaptchaStore captchaStore, CaptchaConfiguration captchaConfiguration) throws CaptchaException {
        return new CaptchaManager(captchaStore, captchaConfiguration);
    }

    /**
     * Extra settings a host hands the agent after construction (keys and token settings of its
     * own framework).
     */
    protected void setProperties(Properties properties) {
        this.properties = properties != null ? properties : new Properties();
    }

    public Properties getProperties() {
        return properties;
    }

    public WAFAgentBootConfiguration getAgentBootConfig() {
        return agentBootConfig;
    }

    public AgentStateManager getAgentStateManager() {
        return agentStateManager;
    }

    public AgentAuthenticator getAgentAuthenticator() {
        return agentAuthenticator;
    }

    public WAFConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public TraceIdGenerator getTraceIdGenerator() {
        return traceIdGenerator;
    }

    public WAFConfiguration getCurrentConfig() {
        return configurationManager != null ? configurationManager.getCurrentConfiguration() : null;
    }

    public SystemFirewallConfiguration getSystemConfiguration() {
        WAFConfiguration configuration = getCurrentConfig();
        return configuration != null ? configuration.getSystemFWConfig() : null;
    }

    /**
     * @return the captcha manager, or null when captcha is bypassed or not configured
     */
    public CaptchaManager getCaptchaManager() {
        return captchaManagerController != null ? captchaManagerController.getCaptchaManager() : null;
    }

    public CaptchaManagerController getCaptchaManagerController() {
        return captchaManagerController;
    }

    public APISecurityHandler getAPISecurityHandler() {
        return apiSecurityHandler;
    }

    /**
     * Rebuilds the API security handler for the configuration; none when it has no API security
     * configuration or the handler cannot be built.
     */
    public void reinitAPISecurityHandler(SystemFirewallConfiguration systemConfiguration) {
        APISecurityConfiguration configuration = systemConfiguration != null ? systemConfiguration.getAPISecurityConfiguration() : null;
        if (configuration == null) {
            this.apiSecurityHandler = null;
            return;
        }
        try {
            this.apiSecurityHandler = new APISecurityHandler(this, configuration);
            LOGGER.log(Level.INFO, "API security handler initialised: {0}", configuration);
        } catch (WAFAgentException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "API security handler initialisation failed", e);
            this.apiSecurityHandler = null;
        }
    }

    /**
     * Runs the captcha tasks while there is a captcha manager (pool filler, pool refresher and
     * stats publisher, on the task manager's scheduler) and stops them when there is none.
     */
    public void initCaptchaSchedulers() {
        if (captchaManagerController != null) {
            captchaManagerController.initSchedulers();
        }
    }

    /**
     * Applies the current configuration to the background tasks; called after every load.
     */
    public void initAgentSchedulersTask() {
        if (taskManager == null) {
            return;
        }
        try {
            taskManager.initSchedulers(getSystemConfiguration());
            if (isHeartBeatRequired() && agentStateManager.getHeartBeat().isAgentRegistered()) {
                initOnlineAgentSchedulers();
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Agent schedulers could not be initialised", e);
        }
    }

    /**
     * Starts the reports to the control server; only for a registered agent that is not offline.
     */
    public void initOnlineAgentSchedulers() {
        SystemFirewallConfiguration systemConfiguration = getSystemConfiguration();
        if (taskManager != null && systemConfiguration != null && !agentBootConfig.isAgentOfflineMode()) {
            taskManager.initOnlineSchedulers(systemConfiguration);
        }
    }

    /**
     * The heartbeat task runs unless the agent is OFFLINE, or HYBRID without a control server.
     * During a timed offline window it keeps running: each run then only checks the window.
     */
    private boolean isHeartBeatRequired() {
        ZSEC_AGENT_MODE_VALUE mode = agentBootConfig.getAgentMode();
        if (ZSEC_AGENT_MODE_VALUE.OFFLINE.equals(mode)) {
            return false;
        }
        return !(ZSEC_AGENT_MODE_VALUE.HYBRID.equals(mode) && !WAFCommonUtil.isValid(agentBootConfig.getWAFControlServerHost()));
    }

    public boolean isFileStoreAvailable() {
        return agentBootConfig.isAgentFileAccessEnabled() && !forcedInMemory;
    }

    /**
     * forceInMemory true: a file store failed, so the stores that exist move to memory. false
     * (every heartbeat): if the stores were forced into memory, try the files again; when every
     * store can write them, move back to files and mark the configuration invalid so the next
     * heartbeat fetches it in full.
     */
    public void updateStore(boolean forceInMemory) {
        if (forceInMemory) {
            if (!forcedInMemory) {
                LOGGER.log(Level.WARNING, "Agent file store failed; agent stores moved to memory");
            }
            forcedInMemory = true;
            if (agentStateManager != null) {
                agentStateManager.setInMemoryStore();
            }
            if (cacheManager != null) {
                cacheManager.setInMemoryStore();
            }
            return;
        }
        if (!forcedInMemory || !agentBootConfig.isAgentFileAccessEnabled() || agentStateManager == null || cacheManager == null || configurationManager == null) {
            return;
        }
        try {
            if (agentStateManager.retryFileStorage() && cacheManager.retryFileStorage() && configurationManager.retryFileStorage()) {
                forcedInMemory = false;
                agentStateManager.setFileStore();
                cacheManager.setFileStore();
                setConfigAsInvalidInHeartBeat();
                LOGGER.log(Level.INFO, "Agent file store is available again; agent stores moved back to files");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Moving the agent stores back to files failed", e);
        }
    }

    public void setConfigAsInvalidInHeartBeat() throws WAFAgentException {
        try {
            agentStateManager.setConfigAsInvalidInHeartBeat();
        } catch (WAFAgentException e) {
            throw new WAFAgentException(WAFAgentErrorCode.AGENT_HEARTBEAT_FRESH_INIT_FAILED, e);
        }
    }

    public boolean getPushInProgress() {
        return pushInProgress;
    }

    public Object getHeartBeatLockObj() {
        return heartBeatLock;
    }

    /**
     * Runs the agent on its build configuration until the expiry (epoch millis), which must lie
     * within the next eight hours; the heartbeat resumes the fetched configuration afterwards.
     */
    public void initiateTimedOfflineMode(long expiryEpochMillis) throws WAFAgentException {
        long now = System.currentTimeMillis();
        if (expiryEpochMillis <= now || expiryEpochMillis > now + AppConstant.OFFLINE_MODE_ENABLE_THRESHOLD_MILLIS) {
            LOGGER.log(Level.SEVERE, "Invalid offline mode expiry time: {0}", expiryEpochMillis);
            throw new WAFAgentException(WAFAgentErrorCode.INVALID_HEARTBEAT_DISABLE_TIME);
        }
        taskManager.reInitRegistrationAndHeartBeatScheduler(0, true);
    }

    /**
     * Runs a registration or heartbeat now, on a scheduler thread.
     */
    public void instantSync() {
        taskManager.runOnce(new RegistrationAndHeartBeatScheduler(this, 0, true));
    }

    /**
     * Drops the fetched configuration (the versions go back to none, so the server sends it in
     * full) and syncs now.
     */
    public void clearConfigAndSync() {
        configurationManager.setBuildConfigAndClearRemoteStore();
        instantSync();
    }

    /**
     * Drops the fetched configuration and runs on the build configuration.
     */
    public boolean clearConfig() {
        return configurationManager.setBuildConfigAndClearRemoteStore();
    }

    /**
     * Answers the agent's administrative URLs.
     * CONTROL_MESSAGE_URL: runs the control message (a command name, or {"command": ...}) when the
     * service is this app; TRUE when it ran, else null. FETCHING_APP_API_URL: the application's API
     * catalog as XML, or null when it has none.
     */
    public Object handleWAFScopedUrl(AppConstant.AGENT_SCOPED_URLS agentUrl, String controlMessage, String service) throws GeneralException {
        if (agentUrl == AppConstant.AGENT_SCOPED_URLS.CONTROL_MESSAGE_URL) {
            return handleControlMessage(controlMessage, service);
        }
        if (agentUrl == AppConstant.AGENT_SCOPED_URLS.FETCHING_APP_API_URL) {
            return getAppAPIs();
        }
        LOGGER.log(Level.WARNING, "Agent URL {0} is not answered by the agent broker", agentUrl);
        return null;
    }

    private Object handleControlMessage(String controlMessage, String service) {
        if (service == null || !service.equals(agentBootConfig.getAppName())) {
            LOGGER.log(Level.WARNING, "Control message {0} for service {1} ignored; this agent serves {2}", new Object[] { controlMessage, service, agentBootConfig.getAppName() });
            return null;
        }
        if (!WAFCommonUtil.isValid(controlMessage)) {
            LOGGER.log(Level.WARNING, "Control message without a command ignored");
            return null;
        }
        JSONObject messageData;
        try {
            messageData = controlMessage.trim().startsWith("{") ? new JSONObject(controlMessage) : new JSONObject().put("command", controlMessage.trim());
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Malformed control message ignored: {0}", controlMessage);
            return null;
        }
        boolean executed;
        pushInProgress = true;
        try {
            LOGGER.log(Level.INFO, "Control message received: {0}", messageData);
            executed = ControlMessageManager.executeControlMessage(this, messageData);
        } finally {
            pushInProgress = false;
        }
        try {
            // Reported to the control server with the next heartbeat.
            agentStateManager.setControlMessage(executed, messageData.optString("command"));
        } catch (WAFAgentException e) {
            LOGGER.log(Level.WARNING, "Control message status could not be stored", e);
        }
        return executed ? Boolean.TRUE : null;
    }

    private String getAppAPIs() throws GeneralException {
        SystemFirewallConfiguration systemConfiguration = getSystemConfiguration();
        APISecurityConfiguration configuration = systemConfiguration != null ? systemConfiguration.getAPISecurityConfiguration() : null;
        if (configuration == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new APISecurityConfigurationXMLWriter().write(configuration, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * @return the application's context path ("" for the root context), used in links the agent
     *         publishes
     */
    public String getContextPath() {
        String contextName = agentBootConfig.getContextName();
        if (contextName == null || AgentBootConfigValue.APPLICATION_DEFAULT_CONTEXT.equals(contextName)) {
            return "";
        }
        return contextName.startsWith("/") ? contextName : "/" + contextName;
    }

    /**
     * Builds the trace ids of requests that arrive without one.
     */
    public static final class TraceIdGenerator {

        public String generateTraceId() {
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Holds the captcha manager and rebuilds it for a configuration: none when the boot
     * configuration bypasses captcha or the configuration has no captcha section. It also runs the
     * captcha tasks, which always work on the current manager: every CAPTCHA_POOL_FILLER_SCHEDULE_TIME
     * the pool of prepared challenges is topped up, and every five minutes the expired challenges
     * are removed and the challenge counts are logged. Rebuilding the manager starts or stops them.
     */
    public final class CaptchaManagerController {

        private final CaptchaStore captchaStore;
        private volatile CaptchaManager captchaManager;

        CaptchaManagerController(CaptchaStore captchaStore) {
            this.captchaStore = captchaStore;
        }

        public CaptchaManager getCaptchaManager() {
            return captchaManager;
        }

        public void reinitCaptchaManager(SystemFirewallConfiguration systemConfiguration) {
            CaptchaConfiguration captchaConfiguration = systemConfiguration != null ? systemConfiguration.getCaptchaConfiguration() : null;
            if (agentBootConfig.isCaptchaModuleByPassEnabled() || captchaConfiguration == null) {
                captchaManager = null;
            } else {
                try {
                    captchaManager = newCaptchaManager(captchaStore, captchaConfiguration);
                } catch (CaptchaException | RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "Captcha manager initialisation failed", e);
                    captchaManager = null;
                }
            }
            initSchedulers();
        }

        /**
         * Schedules the captcha tasks on the agent's task manager while there is a manager, and
         * stops them when there is none. Before the task manager exists (at boot) there is nothing
         * to do; the broker calls initCaptchaSchedulers once it does.
         */
        synchronized void initSchedulers() {
            if (taskManager == null) {
                return;
            }
            if (captchaManager == null) {
                taskManager.stopTask(AppConstant.CAPTCHA_POOL_FILLER_SCHEDULER_NAME);
                taskManager.stopTask(AppConstant.CAPTCHA_POOL_REFRESHER_SCHEDULER_NAME);
                taskManager.stopTask(AppConstant.CAPTCHA_STATS_PUBLISH_SCHEDULER_NAME);
                return;
            }
            schedule(AppConstant.CAPTCHA_POOL_FILLER_SCHEDULER_NAME, CAPTCHA_POOL_FILLER_SCHEDULE_TIME, 0, CaptchaManager::fillPool);
            schedule(AppConstant.CAPTCHA_POOL_REFRESHER_SCHEDULER_NAME, AppConstant.CAPTCHA_POOL_REFRESHER_SCHEDULE_TIME,
                    AppConstant.CAPTCHA_POOL_REFRESHER_SCHEDULE_TIME, CaptchaManager::refreshPool);
            schedule(AppConstant.CAPTCHA_STATS_PUBLISH_SCHEDULER_NAME, AppConstant.CAPTCHA_STATS_PUBLISH_SCHEDULE_TIME,
                    AppConstant.CAPTCHA_STATS_PUBLISH_SCHEDULE_TIME, CaptchaManager::publishStats);
        }

        private void schedule(String name, long periodMillis, long initialDelayMillis, Consumer<CaptchaManager> work) {
            taskManager.schedulePeriodicTask(name, periodMillis, initialDelayMillis, () -> {
                CaptchaManager manager = captchaManager;
                if (manager != null) {
                    work.accept(manager);
                }
            });
        }
    }

    /**
     * How often the captcha pool filler tops up the pool of prepared challenges.
     */
    static final long CAPTCHA_POOL_FILLER_SCHEDULE_TIME = 10 * 1000;
}
