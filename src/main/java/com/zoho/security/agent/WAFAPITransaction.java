/*
 * Holds the state of one API request as it passes through the agent and, in completed(), releases
 * or hands off that state once processing ends. Setters fill it in during processing: the request
 * (which also fixes the trace id), the matched app API, captcha data, rate-limit windows, the
 * access tracker and the validator. Events and attacks are buffered in lazily created lists rather
 * than sent at once. completed() then drives the teardown in a fixed order: queue the attacks,
 * release the agent windows, clean the request, finish tracking and record samples and stats,
 * queue the events, and finally exit the server window.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.config.HttpAPIFirewallConfiguration;
import com.zoho.security.agent.config.HttpFirewallConfiguration;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.config.WAFConfiguration;
import com.zoho.security.agent.http.HttpAPIAccessTracker;
import com.zoho.security.agent.http.api.record.APIAccessRecord;
import com.zoho.security.agent.http.api.record.SampleHttpAPIRequest;
import com.zoho.security.agent.ratelimiter.Window;
import com.zoho.security.agent.ratelimiter.server.ServerLiveWindow;
import com.zoho.security.agent.stats.WAFAgentStats;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.http.HttpAPIAccess;
import com.zoho.security.api.http.HttpAPIValidator;
import com.zoho.security.api.http.WAFAppHttpAPI;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.captcha.CaptchaChallenge;
import com.zoho.security.captcha.constants.CaptchaConstants;
import com.zoho.security.core.attack.Attack;
import com.zoho.security.core.event.AttackEvent;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.type.def.HttpRequestDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAPITransaction {

	private static final Logger LOGGER = Logger.getLogger(WAFAPITransaction.class.getName());
	private final AgentBroker agentBroker;
	private WAFAppAPI  currentAppAPI = null;
	private HttpAPIDefinition currentRequest = null;
	private CaptchaChallenge currentCaptchaChallenge = null;
	private CaptchaConstants.CAPTCHA_STATUS currentCaptchaStatus = null;
	private List<Window> rateLimitAgentLiveWindowList = null;
	private ServerLiveWindow rateLimitserverLiveWindow = null;
	private int rateLimitCreditScore;
	private HttpAPIAccessTracker httpAPIAccessTracker;
	private Collection<WAFOrgEvent> events;
	private HttpAPIValidator httpAPIValidator;
	private String traceId;
	private List<Attack> trackedAttacks = null;
	/**
	 * Read once from the broker in the constructor, and every config getter below goes through it,
	 * so replacing the broker's configuration later is not seen by a transaction already under
	 * way.
	 */
	private final WAFConfiguration configuration;

	public WAFAPITransaction(AgentBroker broker) {
		this.agentBroker = broker;
		this.configuration = broker.getCurrentConfig();
	}
	
	public AgentBroker getAgentBroker() {
		return agentBroker;
	}

	public void setCurrentAppAPI(WAFAppAPI currentAppAPI) {
		this.currentAppAPI = currentAppAPI;
	}
	
	public WAFAppAPI getCurrentAppAPI() {
		return this.currentAppAPI;
	}
	
	public WAFConfiguration getConfiguration() {
		return this.configuration;
	}

	/**
	 * The argument must not be null, since it is dereferenced at once. A "trace_id" header wins;
	 * otherwise a generated id is used if the broker has a generator; otherwise the trace id stays
	 * null and null is set on the request.
	 */
	public void setCurrentRequest(HttpAPIDefinition currentRequest) {
		this.currentRequest = currentRequest;
		this.traceId = currentRequest.getHeader("trace_id");
		if(this.traceId == null && this.agentBroker.getTraceIdGenerator() != null) {
			this.traceId = this.agentBroker.getTraceIdGenerator().generateTraceId();
		}
		currentRequest.setTraceId(this.traceId);
		
		// The client id is copied onto the request only when the cookie is present, so an existing
		// value is never overwritten with null.
		String clientId = currentRequest.getCookie("_zwaf_client_id");
		if( clientId != null) {
			currentRequest.setClientId(clientId);
		}
	}
	
	public void setCurrentCaptchaChallenge(CaptchaChallenge captchaChallenge) {
		this.currentCaptchaChallenge = captchaChallenge;
	}
	
	public void setCurrentCaptchaStatus(CaptchaConstants.CAPTCHA_STATUS captchaStatus) {
		this.currentCaptchaStatus = captchaStatus;
	}
	
	public HttpAPIDefinition getCurrentRequest() {
		return currentRequest;
	}
	
	public CaptchaChallenge getCurrentCaptchaChallenge() {
		return  this.currentCaptchaChallenge;
	}
	
	public CaptchaConstants.CAPTCHA_STATUS getCurrentCaptchaStatus() {
		return this.currentCaptchaStatus;
	}

	public void setHttpAPIAccessTracker(HttpAPIAccessTracker httpAPIFirewallTracker) {
		this.httpAPIAccessTracker = httpAPIFirewallTracker;
	}
	
	public HttpAPIAccessTracker getHttpAPIAccessTracker() {
		return this.httpAPIAccessTracker;
	}

	public void setHttpAPIValidator(HttpAPIValidator httpAPIValidator) {
		this.httpAPIValidator = httpAPIValidator;
	}

	public HttpAPIValidator getCurrentAPIValidator() {
		return this.httpAPIValidator;
	}
	
	public void setRateLimitAgentLiveWindowList(List<Window> windowList) {
		this.rateLimitAgentLiveWindowList = windowList;
	}
	
	public void setRateLimitServerLiveWindow(ServerLiveWindow serverLiveWindow) {
		this.rateLimitserverLiveWindow = serverLiveWindow;
	}
	
	public void setRateLimitCreditScore(int rateLimitCreditScore) {
		this.rateLimitCreditScore = rateLimitCreditScore;
	}
	
	/**
	 * Suspected and blocked events go into the same list through trackEvent, so completed() queues
	 * them alike and in arrival order.
	 */
	public void trackSuspectedEvent(WAFOrgEvent event) {
		this.trackEvent(event);
	}
	
	public void trackBlockedEvent(WAFOrgEvent event) {
		this.trackEvent(event);
	}

	public String getTraceId() {
		return this.traceId;
	}

	/**
	 * The list is created on the first event; a null list means nothing was tracked. Duplicates
	 * are kept.
	 */
	public void trackEvent(WAFOrgEvent event) {
		if(this.events == null) {
			this.events = new ArrayList<>();
		}
		this.events.add(event);
	}

	public void completed() {
		try {
			// This block catches Throwable, so a failure while queuing attacks is logged and the
			// rest of the cleanup still runs. Attacks are dropped when the event queue is null.
			if(this.trackedAttacks != null && this.agentBroker.getTaskManager().getEventQueue() != null) {
				for(Attack attack : this.trackedAttacks) {
					this.agentBroker.getTaskManager().getEventQueue().addEventToQueue(new AttackEvent(attack));
				}
			}
		}catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Exception while flushing tracked attacks", e);
		}
		
		try {
		// Every agent live window set for this request gets postRequest(), whatever the outcome of
		// the step above.
		if(this.rateLimitAgentLiveWindowList != null) {
			for(Window liveWindow : this.rateLimitAgentLiveWindowList) {
				liveWindow.postRequest();
			}
		}
		
		if(this.currentRequest != null) {
			this.currentRequest.clean();
		}
		
		 // apiTransactionCompleted() is called before the tracked access is read, so the recorded
		 // sample and the stats both see the finished tracking state.
		 if(this.httpAPIAccessTracker != null) {
			 this.httpAPIAccessTracker.apiTransactionCompleted();
			 HttpAPIAccess httpAPIAccess =  this.httpAPIAccessTracker.getTrackedHttpAPIAccess();
			 
			 if(this.getAPIFirewallConfig().isAPIAccessRecordEnable()) {
				 this.recordSampleRequest();
			 }
			 
			 // Stats are added only when agent stats are enabled and the cache manager returns a
			 // stats object; the API-firewall flag decides whether per-API stats are kept as well.
			 if(this.getSystemConfiguration().isAgentStatsEnabled()) {
				 WAFAgentStats agentStats = this.agentBroker.getCacheManager().getAgentStats();
				 if(agentStats != null) {
					 agentStats.addAPIAccess(httpAPIAccess, this.getAPIFirewallConfig().isAPIAccessStatsEnabled());
				 }
			 }
		 }
		 
		 if(this.events != null) {
			 for(WAFOrgEvent event : this.events) {
				 // The queue is checked for each event; when it is null, the buffered events are
				 // silently dropped. Unlike the attack flush, this loop is not guarded by a catch.
				 if(this.agentBroker.getTaskManager().getEventQueue() != null) {
					this.agentBroker.getTaskManager().getEventQueue().addEventToQueue(event);
				 }
			 }
		 }
		 
		} finally {
		 // This runs last, and any exception from accessExit() is logged and swallowed, so
		 // completed() does not fail on it.
		 if(this.rateLimitserverLiveWindow != null) {
			 try {				 
				 this.rateLimitserverLiveWindow.accessExit();
			 }catch(Exception e) {
				 LOGGER.log(Level.INFO, "Jedis Exception occured while clearing live window. Ratelimit check has been skipped. RateLimitProtectionRule: {0}", new Object[] {this.rateLimitserverLiveWindow.getRateLimitProtectionRule()});
			 }
		 }
		}
	}


	/**
	 * Assumes the tracker is set, as completed() ensures before calling this. It returns null when
	 * no API rule was matched. Body, query and header maps are added only when non-null and
	 * non-empty, while path parameters are added whenever the rule is a path pattern, with no
	 * emptiness check.
	 */
	private SampleHttpAPIRequest getAPIRequest() {
		
		WAFAppHttpAPI httpAPI = this.httpAPIAccessTracker.getTrackedHttpAPIAccess().getHttpAPIRule();
		if(httpAPI == null)	{
			return null;
		}
		String name = httpAPI.getName();
		String url = this.currentRequest.getPath();
		String method = this.currentRequest.getMethod();
		String contentType = this.currentRequest.getContentType();
		SampleHttpAPIRequest apiRequest = new SampleHttpAPIRequest(name, url, method, contentType);
		
		if(this.currentRequest.getBodyParameterMap() != null && !this.currentRequest.getBodyParameterMap().isEmpty()) {
			apiRequest.initRequestComponetData(this.currentRequest.getBodyParameterMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM.name());
		}
		
		if(this.currentRequest.getQueryParameterMap() != null && !this.currentRequest.getQueryParameterMap().isEmpty()) {
			apiRequest.initRequestComponetData(this.currentRequest.getQueryParameterMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_PARAM.name());
		}
		
		if(this.currentRequest.getHeaderMap() != null && !this.currentRequest.getHeaderMap().isEmpty()) {
			apiRequest.initRequestComponetData(this.currentRequest.getHeaderMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.HEADER.name());
		}

		if(httpAPI.isPathPattern()) {
			apiRequest.initRequestComponetData(this.currentRequest.getPathParameterMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PATH_PARAM.name());
		}

		return apiRequest;
	}
	
	/**
	 * A sample is added to the cached record only when getAPIRequest() built one.
	 */
	private void recordSampleRequest() {
		APIAccessRecord apiRecord = this.agentBroker.getCacheManager().getAPIRecord();
		SampleHttpAPIRequest apiRequest = this.getAPIRequest();
		if(apiRequest != null) {
			apiRecord.addSampleRequest(apiRequest);
		}
	}

	public SystemFirewallConfiguration getSystemConfiguration() {
		return this.getConfiguration().getSystemFWConfig();
	}

	public HttpFirewallConfiguration getHttpFirewallConfig() {
		return this.getSystemConfiguration().getHttpFirewallConfig();
	}
	
	public HttpAPIFirewallConfiguration getAPIFirewallConfig() {
		return this.getSystemConfiguration().getAPIFirewallConfig();
	}
	
	/**
	 * Attacks are held here until completed(), which wraps each one in an AttackEvent before
	 * queuing it.
	 */
	public void trackAttack(Attack attack) {
		if(this.trackedAttacks == null) {
			this.trackedAttacks = new ArrayList<>();
		}
		this.trackedAttacks.add(attack);
	}
}
