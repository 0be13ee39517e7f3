/*
 * Collects fixed values the agent shares: size limits, config space names, server-relative
 * endpoint paths, scheduler names with their periods, request parameter names, and the
 * agent-scoped URL table. Only the nested enum has logic. It classifies an incoming path as
 * agent-scoped, first by exact string match against a precomputed list and then by regular
 * expressions for templated paths, and it can pull the path variable out of a templated match.
 * Callers use value or isAgentUrl first, then pathVariable on the entry found.
 */
package com.zoho.security.util.constant;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppConstant {
	
	public static final String WAF_APP_NAME = "WAF";
	
	/**
	 * 10*1024 evaluates to 10240 and the next line's 2*1024*1024 to 2097152; both are int products
	 * well below Integer.MAX_VALUE.
	 */
	public static final int DEFAULT_INMEMORY_SIZE_THRESHOLD = 10*1024;
	public static final int DEFAULT_POSTSIZE_THRESHOLD = 2*1024*1024;
	public static final String INMEMORY_MAX_SIZE = "inmemory.max.size";
	public static final String FILE_MAX_SIZE = "file.max.size";
	public static final String REQ_MAX_SIZE = "request.max.size";
	
	public static final int AGENT_SCHEDULER_POOL_SIZE_DV = 4;
	
	public static final String BUILD_CONFIG = "build_config";
	public static final String REMOTE_CONFIG = "remote_config";
	public static final String DATA_STORE_SPACE = "data_store";
	public static final String DATA_CACHE_SPACE = "data_cache";
	
	public static final String SERVER_LOCAL_CACHE_FILE_EXTENSION = ".json";
	
	public static final String APP_AUTO_ID = "APP_AUTO_ID";
	public static final String WAF_INSTRUMENTS_CONFIG_FILE = "waf-instruments.xml";
	
	public static final String ANTISPAM_HOST_NAME = "antispam.appsense.internal.domain";
	public static final String CURRENT_DC_LOCATION = "current.dc.location";
	
	public static final String INTER_SYSTEM_PRIVATEKEY = "internalrequest.privatekey";
	public static final String INTER_DC_SYSTEM_PRIVATEKEY = "interdc.privatekey";
	
	public static final String TOKEN_VERIFICATION_ALGORITHM = "signature.verification.algorithm";
	public static final String TOKEN_EXPIRY_TIME = "token.expiry.time";
	
	public static final String AGENT_REGISTRATION_URL = "/zsec/agent/v1/registration";
	public static final String AGENT_HEARTBEAT_URL = "/zsec/agent/v1/heartBeat";
	public static final String WAF_API_URL = "/waf/agent/api";
	
	public static final String WAF_DISCOVERY_API_URL = "/waf/agent/discoveredApi";
	public static final String WAF_RESOURCE_ACCESS_SEND_URL = "/waf/agent/api/resourceAccess";
	
	public static final String WAF_INBOUND_LOAD_BALANCER_IP_URL = "/waf/agent/ip/inboundLoadBalancerIP";
	public static final String WAF_AGENT_PACKAGES_URL = "/waf/agent/package";
	public static final String WAF_AGENT_ATTACK_INDICATOR_LIST = "/waf/agent/attackIndicatorList";
	public static final String WAF_AGENT_STATS_URL = "/waf/agent/stats";
	public static final String WAF_AGENT_DEPENDENCY_URL = "/waf/agent/appPackageIdentifierServlet";
	public static final String WAF_AGENT_LIVE_ATTACK_URL = "/waf/agent/liveAttack";
        public static final String WAF_AGENT_API_ACCESS_RECORD = "/waf/agent/api/accessRecord";
        
        public static final String CAPTCHA_ZLABS_URL = "/zsec/agent/v2/zlabscaptcha";
        
        
	public static final String API_DISCOVERY_NOTIFIER_SCHEDULE_NAME = "waf_api_discovery_notifier";
	/**
	 * 5 * 60 * 1000 is 300000, five minutes if read as milliseconds; the product is computed in
	 * int and then widened to long, which works because it fits in an int.
	 */
	public static final long API_DISCOVERY_NOTIFIER_SCHEDULE_TIME = 5 * 60 * 1000;
	
	public static final String API_RESOURCE_ACCESS_NOTIFIER_SCHEDULER_NAME = "waf_api_resacc_notifier";
	public static final long API_RESOURCE_ACCESS_NOTIFIER_SCHEDULE_TIME = 5 * 60 * 1000;
	
	public static final String STATS_PUBLISH_SCHEDULER_NAME = "waf_stats_publisher";
	public static final long STATS_PUBLISH_SCHEDULE_TIME = 5 * 60 * 1000;
        
	public static final String RATE_LIMIT_REDIS_METRICS_PUBLISH_SCHEDULER_NAME = "rate_limit_redis_metrics_publisher";
	/**
	 * 10 * 60 * 1000 gives 600000, twice the five-minute periods the other schedulers here use.
	 */
	public static final long RATE_LIMIT_REDIS_METRICS_PUBLISH_SCHEDULE_TIME = 10 * 60 * 1000;

	public static final String AGENT_PACKAGE_SCHEDULER_NAME = "agent_package_sender";
	public static final String AGENT_EVENT_QUEUE_SCHEDULER_NAME = "agent_event_queue";
	public static final String AGENT_LIVE_ATTACK_QUEUE_SCHEDULER_NAME = "agent_live_attack_queue";
	
	public static final String CAPTCHA_POOL_FILLER_SCHEDULER_NAME = "captcha_pool_filler_queue";
    public static final String CAPTCHA_POOL_REFRESHER_SCHEDULER_NAME = "captcha_pool_refresher";
    public static final long CAPTCHA_POOL_REFRESHER_SCHEDULE_TIME = 5 * 60 * 1000;
	
	public static final String DEPENDENCY_EVIDENCE_NOTIFIER_SCHEDULER_NAME = "waf_agent_dependency_evidence_notifier";
	public static final long DEPENDENCY_EVIDENCE_NOTIFIER_SCHEDULE_TIME = 5 * 60 * 1000;
	public static final String HEART_BEAT_SCHEDULER_NAME = "zsec_agent_heart_beat";
	/**
	 * 8 * 60 * 60 * 1000 is 28800000 milliseconds, eight hours; the arithmetic is done in int and
	 * still fits, but an hour count above 596 would overflow before the widening to long.
	 */
	public static final long OFFLINE_MODE_ENABLE_THRESHOLD_MILLIS = 8 * 60 * 60 * 1000;
	
	public static final String API_ACCESS_RECORD_NOTIFIER_SCHEDULER_NAME = "waf_api_access_record";
        public static final long API_ACCESS_RECORD_ACCESS_NOTIFIER_SCHEDULER_TIME = 5 * 60 * 1000;
        public static final int API_ACCESS_RECORD_LIST_THRESHOLD_VALUE = 5;
        
        public static final String CAPTCHA_STATS_PUBLISH_SCHEDULER_NAME = "captcha_stats_publisher";
	public static final long CAPTCHA_STATS_PUBLISH_SCHEDULE_TIME = 5 * 60 * 1000;
        
	public static final String DEVICEID_COOKIE_NAME = "_zsdt";
	
	public static final String CAPTCHA_DIGEST_PARAM_NAME = "captcha_digest";
	public static final String CAPTCHA_TEXT_PARAM_NAME = "captcha_text";	
	public static final String G_RECAPTCHA_RESPONSE = "g-recaptcha-response";	
	public static final String CAPTCHA_PASSTOKEN_PARAM_NAME = "captcha_token";
	
	
	
	public static final String AGENT_IP = "agentIP";
	public static final String AGENT_PORT = "agentPort";
	public static final String AGENT_USER = "agentUser";
        public static final String CONTROL_MESSAGE_STATUS = "controlMessageStatus";
        public static final String CONTROL_MESSAGE = "controlMessage";
        public static final String IS_HTTP_FIREWALL_ENABLED = "isHttpFirewallEnabled";
	public static final String PORTAL_CONFIG_VERSION = "portalConfigVersion";
	public static final String APP_CONFIG_VERSION = "appConfigVersion";
        public static final String AGENT_SCOPED_URL_PREFIX = "/zsec";
	
	/**
	 * A constant is a plain path compared by exact equality unless it is built with the
	 * four-argument constructor and a non-null regex, which makes it a pattern entry; the optional
	 * response type and the data-plane flag are only carried for callers and are never read inside
	 * the enum.
	 */
	public static enum AGENT_SCOPED_URLS{
            CONTROL_MESSAGE_URL("/zsecAgentControlMessage"),
            CAPTCHA_URL("/zwaf/captcha/challenge", null, true),
            CAPTCHA_CHALLENGE("/zwaf/captcha/createChallenge", "text/plain", true),
            CAPTCHA_REPORT("/zwaf/captcha/reportChallenge", null, true),
            FETCHING_APP_API_URL("/waf/agent/springAPI","application/xml"),
            API_SECURITY_OAS_URL("/zsec/api-security/openapi", null, true),
            API_SECURITY_EXTERNAL_OAS_URL("/zsec/api-security/openapi/external", null, true),
            API_SECURITY_OAS_ALIAS_URL("/zsec/openapi.json", null, true),
            API_SECURITY_WELL_KNOWN_CATALOG_URL("/.well-known/api-catalog", null, true),
            API_SECURITY_MCP_TOOL_OAS_URL("/zsec/api-security/mcptool", null, true),
            API_SECURITY_FLEET_YAML_URL("/zsec/api-security/mcptool.yaml", null, true),
            API_SECURITY_CONSOLE_UI_URL("/zsec/api-security/index.html", null, true),
            API_SECURITY_SWAGGER_UI_URL("/zsec/api-security/swagger.html", null, true),
            /**
             * The regex accepts /zsec/, then one segment that starts with a letter or digit
             * followed by letters, digits, dots, underscores or hyphens, then /openapi.json:
             * /zsec/billing/openapi.json matches with group 1 billing, while
             * /zsec/a/b/openapi.json and /zsec/.x/openapi.json do not. AGENT_SCOPED_URL_PREFIX is
             * an outer compile-time constant, so it is ready while the enum constants are built.
             */
            API_SECURITY_MODULE_OAS_URL("/zsec/{module}/openapi.json", "^" + Pattern.quote(AGENT_SCOPED_URL_PREFIX) + "/([A-Za-z0-9][A-Za-z0-9._-]*)/openapi\\.json$", null, true), // url contains path variable it cannot be static
            MCP_URL("/zsec/mcp", null, true),
            MCP_TOOLS_URL("/zsec/mcp/tools", null, true),
            API_SECURITY_MCP_DEFINITION_URL("/zsec/api-security/mcp-definition", null, true);
		
		/**
		 * An enum's static fields are initialized after all its constants, so values() is complete
		 * here; URLS keeps only exact-match paths, so the pattern entry's template string never
		 * matches literally, and the wrapper blocks changes to the list.
		 */
		private static final List<String> URLS = Collections.unmodifiableList(Stream.of(AGENT_SCOPED_URLS.values()).filter(agentUrl -> !agentUrl.isPattern()).map(AGENT_SCOPED_URLS::getUrl).collect(Collectors.toList()));
		/**
		 * Holds the pattern entries in declaration order, the order patternValue scans them; the
		 * first regex that matches wins.
		 */
		private static final AGENT_SCOPED_URLS[] PATTERN_URLS = Stream.of(AGENT_SCOPED_URLS.values()).filter(AGENT_SCOPED_URLS::isPattern).toArray(AGENT_SCOPED_URLS[]::new);

		private final String url;
                private final Pattern pattern;
                private final String responseType;
		private final boolean dataPlaneAPI;
		
                AGENT_SCOPED_URLS(String url) {
                    this(url, null, null, false);
		}

                AGENT_SCOPED_URLS(String url, String responseType) {
                    this(url, null, responseType, false);
                }
                
                /**
                 * Also receives calls that pass a null literal as the second argument, such as
                 * CAPTCHA_URL, since this is the only three-argument form.
                 */
                AGENT_SCOPED_URLS(String url, String responseType, boolean dataPlaneAPI) {
                    this(url, null, responseType, dataPlaneAPI);
                }

                AGENT_SCOPED_URLS(String url, String pattern, String responseType, boolean dataPlaneAPI) {
                    this.url = url;
                    // Each regex is compiled once per constant when the enum initializes; a
                    // malformed regex here would throw PatternSyntaxException and fail the enum's
                    // class initialization.
                    this.pattern = pattern == null ? null : Pattern.compile(pattern);
                    this.responseType = responseType;
                    this.dataPlaneAPI = dataPlaneAPI;
		}
		
		public String getUrl() {
			return this.url;
		}
		
                public boolean isPattern() {
                    return this.pattern != null;
                }
                
                public String getResponseType() {
                    return this.responseType;
                }
		
		public boolean isDataPlaneAPI() {
			return this.dataPlaneAPI;
		}
                
                /**
                 * The exact-membership test runs first and is case-sensitive with no trimming, so
                 * /zsec/mcp/ or /zsec/mcp?x=1 is not found; only after it fails are the regexes
                 * tried.
                 */
                public static boolean isAgentUrl(String url) {
                    return AGENT_SCOPED_URLS.URLS.contains(url) || AGENT_SCOPED_URLS.patternValue(url) != null;
                }
		
		/**
		 * Returns the constant for a path, or null when none matches: a linear scan over all
		 * constants skips pattern entries and compares with equals, so an exact path such as
		 * /zsec/openapi.json resolves to its own constant before any regex is consulted.
		 */
		public static AGENT_SCOPED_URLS value(String url) {
                    if (url == null) {
				return null;
			}
			for (AGENT_SCOPED_URLS agenturl : AGENT_SCOPED_URLS.values()) {
                                if (!agenturl.isPattern() && agenturl.getUrl().equals(url)) {
					return agenturl;
				}
			}
			return AGENT_SCOPED_URLS.patternValue(url);
		}
                
                private static AGENT_SCOPED_URLS patternValue(String url) {
                    if (url == null) {
                        return null;
                    }
                    for (AGENT_SCOPED_URLS agenturl : AGENT_SCOPED_URLS.PATTERN_URLS) {
                        // The shared Pattern gets a fresh Matcher on every call, so concurrent
                        // lookups don't interfere; matches() requires the whole path to fit the
                        // regex.
                        if (agenturl.pattern.matcher(url).matches()) {
                            return agenturl;
                        }
                    }
                    return null;
                }
                
                /**
                 * Returns capture group 1 only for a pattern entry whose regex matches the whole
                 * path, and null otherwise; for API_SECURITY_MODULE_OAS_URL and
                 * /zsec/billing/openapi.json it yields billing. A plain entry returns null even
                 * when the path equals its URL.
                 */
                public static String pathVariable(AGENT_SCOPED_URLS agenturl, String url) {
                    if (agenturl == null || !agenturl.isPattern() || url == null) {
                        return null;
                    }
                    Matcher matcher = agenturl.pattern.matcher(url);
                    return matcher.matches() ? matcher.group(1) : null;
                }
	}
	
}
