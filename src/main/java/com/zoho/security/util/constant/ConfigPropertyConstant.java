/*
 * Gathers the property keys used to look up agent configuration, along with fixed fallback values
 * for many of them in the constants whose names end in _DV. Most fields are compile-time strings
 * or primitives. Several, however, are built by method calls or hold shared objects, so they are
 * set when this class first initializes and are not copied into other classes.
 */
package com.zoho.security.util.constant;

import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPIRegistry;
import com.zoho.security.util.HashUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class ConfigPropertyConstant {
	
	/**
	 * Fallbacks for the package discovery keys defined lower down: cacerts discovery is off and
	 * WAF milestone discovery is on.
	 */
	public static final boolean PACKAGE_CACERTS_DISCOVERY_ENABLE_DV = false;
	public static final boolean PACKAGE_WAFMILESTONE_DISCOVERY_ENABLE_DV = true;
	
	
	public static final boolean API_HTTP_RESPONSE_CSP_REPORTURI_ENABLE_DV = true;
	public static final String API_HTTP_RESPONSE_CSP_REPORTURI_DV = "https://csp-logs.example/csplog";
	
	public static final boolean API_HTTP_UPLOAD_FILE_HASH_ENABLE_DV = true;
	/**
	 * Set by calling HashUtil at class initialization, so the value is whatever algorithm name
	 * that enum reports for MD5; as a method result it isn't inlined into callers the way literal
	 * constants are.
	 */
	public static final String API_HTTP_UPLOAD_FILE_HASH_ALOG_DV = HashUtil.HashType.MD5.getAlgorithmName();
	
	/**
	 * The entries are lowercase and HTTP header names are case-insensitive, so a header sent as
	 * Cookie matches only if the lookup lowercases it or ignores case. The final modifier fixes
	 * only the reference: the ArrayList itself can still change, and every reader sees any change.
	 */
	public static final List<String> API_HTTP_REQUEST_HEADER_SECRETNAMES_DV = new ArrayList<String>(Arrays.asList("cookie","authorization","z-authorization","proxy-authorization"));
	
	/**
	 * Fallbacks paired by name with the keys DEFAULT_PROTECTION_POLICY_ENABLE,
	 * REMOTE_IP_SWITCH_ENABLED and REMOTE_IP_HEADER declared further down.
	 */
	public static final boolean DEFAULT_PROTECTION_POLICY_ENABLE_DV = true;
	public static final boolean REMOTE_IP_SWITCH_ENABLED_DV = true;
	public static final String REMOTE_IP_HEADER_DV = "LB_SSL_REMOTE_IP";
	
	public static final boolean EVENT_QUEUE_ENABLE_DV = true;
	/**
	 * Default queue capacities: 2000 for the event queue, paired by name with EVENT_QUEUE_SIZE,
	 * and 200 for the live attack queue just below.
	 */
	public static final int EVENT_QUEUE_SIZE_DV = 2000;
	/**
	 * The registry lookup for JavaLogs runs once, when this class initializes, and its result
	 * stays fixed from then on; Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<WAFOrgEventTransferAPI> EVENT_QUEUE_TRANSFER_APIS_DV = Arrays.asList(WAFOrgEventTransferAPIRegistry.getOrgEventTransferAPI("JavaLogs"));
	
	public static final boolean LIVE_ATTACK_ENABLE_DV = true;
	public static final int LIVE_ATTACK_QUEUE_SIZE_DV = 200;
	
	/**
	 * With Matcher.matches the whole string must fit: orders passes and order-items fails on the
	 * hyphen; the ID pattern below accepts only digits, so 12345 passes and 12a does not.
	 */
	public static final Pattern API_DISCOVERY_RESOURCE_REGEX_DV = Pattern.compile("[a-zA-Z0-9]+");
	public static final Pattern API_DISCOVERY_ID_REGEX_DV = Pattern.compile("[0-9]+");
	/**
	 * Starts as an empty list that can still be changed and is shared by every reader.
	 */
	public static final List<String> API_DISCOVERY_FEATURE_LIST_DV = new ArrayList<String>();
	public static final boolean ENABLE_AGENT_STATS_DV = false;
	
	/**
	 * This is null rather than an empty list, so code reading this fallback must check for null
	 * before iterating.
	 */
	public static final List<String> URI_PREFIX_STRIP_LIST_DV = null;
	public static final boolean URI_PREFIX_STRIP_WAFURL_ONLY_DV = false;
	public static final boolean URI_TRAILING_SLASH_IGNORE_DV = false;
	
	
	public static final String APP_API_DISCOVERY_ENABLE = "app.api.discovery.enable";
	
	public static final String API_DISCOVERY_ID_REGEX = "api.discovery.id.regex";
	public static final String API_DISCOVERY_RESOURCE_REGEX = "api.discovery.resource.regex";
	public static final String API_DISCOVERY_FEATURE_LIST = "api.discovery.feature.list";
	public static final String INSTRUMENTATION_ENABLE = "instrumentation.enable";
	
	
	public static final String API_SECURITY_ENABLE = "api.security.enable";
	
	
	public static final String APP_API_RESOURCEACCESS_DISCOVERY_ENABLE = "app.api.resourceaccess.discovery.enable";
	
	public static final String AGENT_AUTO_REGISTRATION_ENABLE = "agent.autoregistration.enable";
	public static final String REMOTE_IP_SWITCH_ENABLED = "remote.ip.switch";
	public static final String TRUSTED_IP_CHECK_ENABLED = "inbound.load.balancer.ip.check";
	public static final String INBOUND_LOAD_BALANCER_IP_FETCH_ENABLE = "inbound.load.balancer.ip.fetch.enable";
	public static final String REMOTE_IP_HEADER = "remote.ip.header.name";
	public static final String FILE_UPLOAD_STORE = "file.upload.store";
	public static final String ENABLE_ATTACK_INDICATOR_LISTS = "enable.attack.indicator.lists";
	public static final String WAF_CLIENT_ID_NAME = "waf.client.id.name";
	
	public static final String ENABLE_AGENT_STATS = "enable.agent.stats";
	public static final String ENABLE_API_ACCESS_STATS = "enable.api.access.stats";
	public static final String DEFAULT_PROTECTION_POLICY_ENABLE = "default.protection.policy.enable";
	
	public static final String PII_DETECTION_ENABLE = "pii.detection.enable";
	
	public static final String DEPENDENCY_EVIDENCE_NOTIFIER_ENABLE = "dependency.evidence.notifier.enable";
	
	public static final String MONITOR_MALICIOUS_REFERER_ENABLE = "monitor.malicious.referer.enable";
	public static final String MONITOR_MALICIOUS_REMOTE_IP_ENABLE = "monitor.malicious.remote.ip.enable";
	public static final String RATE_LIMIT_REDIS_METRICS_PUBLISHER_ENABLE = "rate.limit.redis.metrics.publisher.enable";
	/**
	 * Unlike the short dotted keys around it, this key carries a full package-style prefix; it is
	 * one of the entries listed in BUILD_CONFIG.
	 */
	public static final String WAF_AGENT_CONFIGURATION_PROVIDER = "com.zoho.security.agent.configuration.provider";
	
	public static final String AUTHENTICATION_PROVIDERS = "authentication.providers";
	public static final String AUTHORIZATION_PROVIDERS = "authorization.providers";
	
	public static final String PACKAGE_WAFMILESTONE_DISCOVERY_ENABLE = "package.wafmilestone.discovery.enable";
	public static final String PACKAGE_CACERTS_DISCOVERY_ENABLE = "package.cacerts.discovery.enable";
	public static final String AGENT_SCHEDULER_POOL_SIZE = "agent.scheduler.poolsize";
	public static final String API_ACCESS_RECORD_ENABLE = "api.access.record.enable";
	
	
	public static final String API_HTTP_REQUEST_CHARACTER_ENCODING = "api.http.request.character.encoding";
	/**
	 * StandardCharsets.UTF_8.name() yields UTF-8; both encoding defaults are set at class
	 * initialization, not inlined.
	 */
	public static final String API_HTTP_REQUEST_CHARACTER_ENCODING_DEFAULT = StandardCharsets.UTF_8.name();
	public static final String API_HTTP_RESPONSE_CHARACTER_ENCODING = "api.http.response.character.encoding";
	public static final String API_HTTP_RESPONSE_CHARACTER_ENCODING_DEFAULT = StandardCharsets.UTF_8.name();
	public static final String API_HTTP_REQUEST_PARAM_SECRETNAMES = "api.http.request.param.secretnames";
	public static final String API_HTTP_REQUEST_HEADER_SECRETNAMES = "api.http.request.header.secretnames";
	public static final String API_HTTP_REQUEST_EXTRAHEADER_ALLOW = "api.http.request.extraheader.allow";
        public static final String API_HTTP_REQUEST_HEADER_VALIDATION_ENABLE = "api.http.request.header.validation.enable";
        public static final String API_HTTP_REQUEST_COOKIE_VALIDATION_ENABLE = "api.http.request.cookie.validation.enable";
        public static final String API_HTTP_REQUEST_BODY_VALIDATION_ENABLE = "api.http.request.body.validation.enable";
	
	public static final String API_HTTP_RESPONSE_HEADER_SECRETNAMES = "api.http.response.header.secretnames";
	public static final String API_HTTP_RESPONSE_CSP_REPORTURI_ENABLE = "api.http.response.csp.reporturi.enable";
	public static final String API_HTTP_RESPONSE_CSP_REPORTURI = "api.http.response.csp.reporturi";
	public static final String API_HTTP_UPLOAD_FILE_PARSER_WAF_ENABLE = "api.http.upload.file.parser.waf.enable";
	public static final String API_HTTP_UPLOAD_FILE_HASH_ENABLE = "api.http.upload.file.hash.enable";
	public static final String API_HTTP_UPLOAD_FILE_HASH_ALGO = "api.http.upload.file.hash.algorithm";
	
	public static final String EVENT_QUEUE_SIZE = "event.queue.size";
	public static final String EVENT_QUEUE_TRANSFER_APIS = "event.queue.transfer.apis";
	public static final String EVENT_QUEUE_ENABLE = "event.queue.enable";
	public static final String LIVE_ATTACK_QUEUE_SIZE = "live.attack.queue.size";
	public static final String LIVE_ATTACK_ENABLE = "live.attack.enable";
	public static final String ATTACK_TAINT_TRACKER_ENABLE = "attack.taint.tracker.enable";
	public static final String ATTACK_TAINT_TRACKER_CLASS = "attack.taint.tracker.class";
	
	
	/**
	 * Uppercase field names, a different form from the dotted lowercase property keys elsewhere in
	 * this class.
	 */
	public static final String EXTERNAL_APP_NAME = "NAME";
	public static final String EXTERNAL_APP_DOMAIN = "DOMAIN";
	public static final String EXTERNAL_APP_DESCRIPTION = "DESCRIPTION";
	public static final String EXTERNAL_APP_CREATED_TIME = "CREATED_TIME";
	public static final String EXTERNAL_APP_CREATED_BY = "CREATED_BY";
	public static final String EXTERNAL_APP_API = "API";
	
	public static final String AV_SERVER = "antivirus.server";
	
	//TIP
	public static final String TIP_AGENT_ENABLE = "tip.agent.enable";
	public static final String TIP_AGENT_NON_OEM_INT_ENABLE = "tip.agent.non.oem.int.enable";
	public static final String TIP_AGENT_OEM_INT_ENABLE = "tip.agent.oem.int.enable";
	public static final String TIP_SOURCE_THRESHOLD_CONFIG = "tip.source.threshold.config";
	
	//URI PREFIX for STRIP
	public static final String URI_PREFIX_STRIP_LIST = "uri.prefix.strip.list";
	/**
	 * Pairs by name with URI_PREFIX_STRIP_WAFURL_ONLY_DV, false by default, just as
	 * URI_TRAILING_SLASH_IGNORE below pairs with URI_TRAILING_SLASH_IGNORE_DV, also false.
	 */
	public static final String URI_PREFIX_STRIP_WAFURL_ONLY = "uri.prefix.strip.wafurl.only";
        
        public static final String URI_TRAILING_SLASH_IGNORE = "uri.trailing.slash.ignore";
	
	// Property keys that belong to the build configuration
	public static final List<String> BUILD_CONFIG = new ArrayList(Arrays.asList(new String[] {
			ConfigPropertyConstant.AUTHENTICATION_PROVIDERS, ConfigPropertyConstant.AUTHORIZATION_PROVIDERS,
			ConfigPropertyConstant.WAF_AGENT_CONFIGURATION_PROVIDER, ConfigPropertyConstant.ATTACK_TAINT_TRACKER_CLASS, "apisecurity.mcp.provider.class"}));
	
	
	public static final String RASP_ENABLE = "rasp.enable";
	public static final String ATTACK_STACK_TRACE_ENABLE = "attack.stack.trace.enable";
	/**
	 * ATTACK_STACK_TRACE_DEFAULT_LIMIT, 15, is the fixed value paired by name with this
	 * ATTACK_STACK_TRACE_LIMIT key.
	 */
	public static final String ATTACK_STACK_TRACE_LIMIT = "attack.stack.trace.limit";
	public static final int ATTACK_STACK_TRACE_DEFAULT_LIMIT = 15;
}
