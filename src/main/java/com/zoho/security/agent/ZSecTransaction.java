/*
 * Holds one thread's per-request security state: the request and web app name, API impact, captcha
 * manager, collected events, access and throttle information, and an optional WAFAPITransaction.
 * Instances sit on the ZsecContext stack, and current returns the top one for the calling thread.
 * onComplete, called when clear pops the entry, finishes the API transaction. Every constructor
 * records the source, creating thread and creation time, which getDebugInfo reports when stale or
 * leaked entries are logged.
 */
package com.zoho.security.agent;

import com.adventnet.iam.security.AccessInfo;
import com.adventnet.iam.security.AgentThrottleWindowInfo;
import com.adventnet.iam.security.ThrottlesRule;
import com.zoho.security.apiimpact.APIImpact;
import com.zoho.security.captcha.CaptchaManager;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZSecTransaction implements Transaction {

    private static final Logger LOGGER = Logger.getLogger(ZSecTransaction.class.getName());

    /**
     * Source labels passed to the constructors to identify the entry point; they are stored as
     * given and shown in getDebugInfo output.
     */
    public static final String SOURCE_WAF_FILTER = "WAFFilter";
    public static final String SOURCE_JAKARTA_FILTER = "JakartaWAFFilter";
    public static final String SOURCE_SECURITY_FILTER = "SecurityFilter";
    public static final String SOURCE_APM_FILTER = "APMFilter";
    public static final String SOURCE_VALIDATE_REQUEST = "ValidateRequest";
    public static final String SOURCE_GRPC_VALIDATE_REQUEST = "GRPC_ValidateRequest";
    public static final String SOURCE_VALIDATE_MULTIPART = "ValidateMultipart";
    public static final String SOURCE_RASP_INIT = "RASP_Init";
    public static final String SOURCE_TWAF = "TWAF";
    public static final String SOURCE_ASYNC = "ASYNC";

    /**
     * Null unless set by the AgentBroker or WAFAPITransaction constructor; onComplete and
     * getAPITransaction both tolerate null.
     */
    private WAFAPITransaction apiTransaction;
    private CaptchaManager captchaManager;
    private final String source;
    private final String creatorThread;
    private final long createdAt;


    /**
     * A WAFAPITransaction is created only for a non-null broker.
     */
    public ZSecTransaction(AgentBroker agentBroker, String source) {
        if (agentBroker != null) {
            this.apiTransaction = new WAFAPITransaction(agentBroker);
        }
        this.source = source;
        this.creatorThread = Thread.currentThread().getName();
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * ZSecContextManager.setContext uses this constructor to push a new stack entry that shares an
     * existing API transaction instead of creating one.
     */
    ZSecTransaction(WAFAPITransaction existingApiTransaction, String source) {
        this.apiTransaction = existingApiTransaction;
        this.source = source;
        this.creatorThread = Thread.currentThread().getName();
        this.createdAt = System.currentTimeMillis();
    }

    private javax.servlet.http.HttpServletRequest currentRequest;
    private javax.servlet.http.HttpServletRequest currentLogRequest;
    private APIImpact apiImpact;
    private String currentWebAppName;

    private List<Object> zsecEvents;
    /**
     * Starts at 0 and changes only through its setter.
     */
    private int throwAllJsonErrorsCount = 0;

    private List<AccessInfo>  urlAccessInfoList;
    private List<AgentThrottleWindowInfo> urlAgentThrottleWindowInfoList;
    private List<AgentThrottleWindowInfo> agentLiveWindowInfoList;
    private Map<ThrottlesRule.Windows, List<ThrottlesRule>> dynamicThrottlesRuleMap;

    private boolean isMCPRequest = false;

    /**
     * No API transaction is set here or by the source-only constructor, so onComplete has nothing
     * to complete for such entries.
     */
    public ZSecTransaction(HttpServletRequest currentRequest, String currentWebAppName, APIImpact apiImpact,
                           String source) {
        this.currentRequest = currentRequest;
        this.currentWebAppName = currentWebAppName;
        this.apiImpact = apiImpact;
        this.source = source;
        this.creatorThread = Thread.currentThread().getName();
        this.createdAt = System.currentTimeMillis();
    }

    public ZSecTransaction(String source) {
        this.source = source;
        this.creatorThread = Thread.currentThread().getName();
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onComplete() {
        // Throwable is caught so that a failing completion cannot break the caller, which is clear
        // while popping the stack.
        try {
            if(apiTransaction != null) {
                apiTransaction.completed();
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception occured while completing transaction", e); //No I18N
        }
    }

    /**
     * Static shortcut that returns null when the thread has no current transaction.
     */
    public static WAFAPITransaction getAPITransaction() {
        ZSecTransaction t = current();
        return t != null ? t.getApiTransaction() : null;
    }

    /**
     * Returns null when no context exists yet or this thread's stack is absent or empty; otherwise
     * it returns the top entry cast to ZSecTransaction.
     */
    public static ZSecTransaction current() {
        if (ZSecContextManager.getInstance() == null) {
            return null;
        }
        return (ZSecTransaction) ZSecContextManager.getInstance().get();
    }

    public WAFAPITransaction getApiTransaction() {
        return apiTransaction;
    }

    public CaptchaManager getCaptchaManager() {
        return captchaManager;
    }

    public void setCaptchaManager(CaptchaManager captchaManager) {
        this.captchaManager = captchaManager;
    }

    public HttpServletRequest getCurrentRequest() {
        return currentRequest;
    }

    public void setCurrentRequest(HttpServletRequest currentRequest) {
        this.currentRequest = currentRequest;
    }

    public void setCurrentLogRequest(HttpServletRequest currentRequest) {
        this.currentLogRequest = currentRequest;
    }

    public HttpServletRequest getCurrentLogRequest() {
        return currentLogRequest;
    }

    public APIImpact getApiImpact() {
        return apiImpact;
    }

    public void setApiImpact(APIImpact apiImpact) {
        this.apiImpact = apiImpact;
    }

    public String getCurrentWebAppName() {
        return currentWebAppName;
    }

    public void setCurrentWebAppName(String currentWebAppName) {
        this.currentWebAppName = currentWebAppName;
    }

    public String getSource() {
        return source;
    }

    public String getCreatorThread() {
        return creatorThread;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * For example, source "WAFFilter" on thread "main" gives "source=WAFFilter thread=main
     * createdAt=" followed by the creation time in epoch milliseconds; null fields print as
     * "unknown".
     */
    public String getDebugInfo() {
        return "source=" + (source != null ? source : "unknown")
                + " thread=" + (creatorThread != null ? creatorThread : "unknown")
                + " createdAt=" + createdAt;
    }

    public List<Object> getZsecEvents() {
        return zsecEvents;
    }

    public void setZsecEvents(List<Object> zsecEvents) {
        this.zsecEvents = zsecEvents;
    }

    public int getThrowAllJsonErrorsCount() {
        return throwAllJsonErrorsCount;
    }

    public void setThrowAllJsonErrorsCount(int throwAllJsonErrorsCount) {
        this.throwAllJsonErrorsCount = throwAllJsonErrorsCount;
    }

    public List<com.adventnet.iam.security.AccessInfo> getUrlAccessInfoList() {
        return urlAccessInfoList;
    }

    public void setUrlAccessInfoList(List<AccessInfo> urlAccessInfoList) {
        this.urlAccessInfoList = urlAccessInfoList;
    }

    public List<AgentThrottleWindowInfo> getUrlAgentThrottleWindowInfoList() {
        return urlAgentThrottleWindowInfoList;
    }

    public void setUrlAgentThrottleWindowInfoList(List<AgentThrottleWindowInfo> urlAgentThrottleWindowInfoList) {
        this.urlAgentThrottleWindowInfoList = urlAgentThrottleWindowInfoList;
    }

    public List<AgentThrottleWindowInfo> getAgentLiveWindowInfoList() {
        return agentLiveWindowInfoList;
    }

    public void setAgentLiveWindowInfoList(List<AgentThrottleWindowInfo> agentLiveWindowInfoList) {
        this.agentLiveWindowInfoList = agentLiveWindowInfoList;
    }

    public Map<ThrottlesRule.Windows, List<ThrottlesRule>> getDynamicThrottlesRuleMap() {
        return dynamicThrottlesRuleMap;
    }

    public void setDynamicThrottlesRuleMap(Map<ThrottlesRule.Windows, List<ThrottlesRule>> dynamicThrottlesRuleMap) {
        this.dynamicThrottlesRuleMap = dynamicThrottlesRuleMap;
    }

    /**
     * One-way flag: nothing in this class resets it to false once it is set.
     */
    public void setMCPRequest() {
        this.isMCPRequest = true;
    }

    public boolean isMCPRequest()
    {
        return this.isMCPRequest;
    }
}
