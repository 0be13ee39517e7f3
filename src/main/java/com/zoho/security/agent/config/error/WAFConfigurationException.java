/*
 * Represents agent configuration failures as an exception tied to an error code. The nested enum
 * supplies the codes: every constant reports status 400 and uses its own constant name as the
 * localized message. Its message is the string passed to it, or that same name when no string is
 * given. The exception constructors hand the code, and an optional cause, straight to
 * WAFAgentException. A static helper builds alarm text for failed configuration updates without
 * creating an exception.
 */
package com.zoho.security.agent.config.error;

import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.devalarm.ZSecDevAlarm;

import java.util.logging.Logger;

public class WAFConfigurationException extends WAFAgentException
{
	private static final Logger LOGGER = Logger.getLogger(WAFConfigurationException.class.getName());
	
	/**
	 * Each constant's string normally repeats its name, so the message and localized message
	 * match. JAVA_INSTRUMENTATION_INITIALIZATION_FAILED differs: getMessage() gives
	 * "JAVA_INSTRUMENTATION_FAILED" while getLocalizedMessage() still returns the full constant
	 * name.
	 */
	public enum WAFConfigurationErrorCode implements ConfigurationErrorCode
	{
		POLICY_INITIALIZATION_FAILED("POLICY_INITIALIZATION_FAILED"),
		TEMPLATE_INITIALIZATION_FAILED("TEMPLATE_INITIALIZATION_FAILED"),
		PII_TYPES_INITIALIZATION_FAILED("PII_TYPES_INITIALIZATION_FAILED"),
		CONFIGURATION_INITIALISATION_FAILED("CONFIGURATION_INITIALISATION_FAILED"),
		ATTACK_TAINT_TRACKER_INITIALISATION_FAILED("ATTACK_TAINT_TRACKER_INITIALISATION_FAILED"),
		TRANSFER_API_INITIALIZATION_FAILED("TRANSFER_API_INITIALIZATION_FAILED"),
		APP_AUTH_PROVIDER_INITIALIZATION_FAILED("APP_AUTH_PROVIDER_INITIALIZATION_FAILED"),
		PROVIDER_ALREADY_EXISTS("PROVIDER_ALREADY_EXISTS"),
		APP_API_INITIALIZATION_FAILED("APP_API_INITIALIZATION_FAILED"),
		APP_PROTECTION_INITIALIZATION_FAILED("APP_PROTECTION_INITIALIZATION_FAILED"),
		AGENT_LOCAL_CONFIG_READ_FAILED("AGENT_LOCAL_CONFIG_READ_FAILED"),
		AGENT_LOCAL_CONFIG_FILE_INIT_FAILED("AGENT_LOCAL_CONFIG_FILE_INIT_FAILED"),
		AGENT_FILE_CREATE_FAILED("AGENT_FILE_CREATE_FAILED"),
		INVALID_RATE_LIMIT_REDIS_CACHE_CONFIGURATION("INVALID_RATE_LIMIT_REDIS_CACHE_CONFIGURATION"),
		PORTAL_AGENT_LOCAL_CONFIG_READ_FAILED("PORTAL_AGENT_LOCAL_CONFIG_READ_FAILED"),
		IP_GROUP_DOES_NOT_EXIST("IP_GROUP_DOES_NOT_EXIST"),
		RULE_ENGINE_MANAGER_INITIALIZATION_FAILED("RULE_ENGINE_MANAGER_INITIALIZATION_FAILED"),
		PII_FACTORY_INITIALISATION_FAILED("PII_FACTORY_INITIALISATION_FAILED"),
		API_DEFAULT_REQ_HEADER_INIT_FAILED("API_DEFAULT_REQ_HEADER_INIT_FAILED"),
		API_DEFAULT_PARAM_INIT_FAILED("API_DEFAULT_PARAM_INIT_FAILED"),
		API_DEFAULT_COOKIE_INIT_FAILED("API_DEFAULT_COOKIE_INIT_FAILED"),
		PROTECTION_POLICY_ADD_FAILED("PROTECTION_POLICY_ADD_FAILED"),
		USER_THREAT_ACTOR_MODIFY_FAILED("USER_THREAT_ACTOR_MODIFY_FAILED"),
		USER_THREAT_ACTOR_DELETE_FAILED("USER_THREAT_ACTOR_DELETE_FAILED"),
		WHITELIST_IP_DELETE_FAILED("WHITELIST_IP_DELETE_FAILED"),
		WHITELIST_IP_MODIFY_FAILED("WHITELIST_IP_MODIFY_FAILED"),
		IP_CONFIG_UPDATE_FAILED("IP_CONFIG_UPDATE_FAILED"),
		IP_CONFIG_DELETE_FAILED("IP_CONFIG_DELETE_FAILED"),
		AGENT_CONFIGURATION_PROVIDER_LOAD_FAILED("AGENT_CONFIGURATION_PROVIDER_LOAD_FAILED"),
		AGENT_PACKAGES_INITIALISATION_FAILED("AGENT_PACKAGES_INITIALISATION_FAILED"),
		INVALID_CONFIGURATION("INVALID_CONFIGURATION"),
		APP_AGENT_LOCAL_CONFIG_READ_FAILED("APP_AGENT_LOCAL_CONFIG_READ_FAILED"),
		INVALID_CONFIG_PROPERTY("INVALID_CONFIG_PROPERTY"),
		INVALID_REGEX("INVALID_REGEX"),
		INVALID_LOCATION_TYPE("INVALID_LOCATION_TYPE"),
		INVALID_COORDINATE_LOCATION_TYPE("INVALID_COORDINATE_LOCATION_TYPE"),
		INVALID_USER_THREAT_ACTOR("INVALID_USER_THREAT_ACTOR"),
		INVALID_USER("INVALID_USER"),
		INVALID_USER_THREAT_ACTOR_MAP("INVALID_USER_THREAT_ACTOR_MAP"),
		INVALID_ROLE_NAME("INVALID_ROLE_NAME"),
		INVALID_FEATURE_OPERATION("INVALID_FEATURE_OPERATION"),
		INVALID_ROLE_FEATURE_OPERATION("INVALID_ROLE_FEATURE_OPERATION"),
		INVALID_NAME_PATTERN("INVALID_NAME_PATTERN"),
		PII_TYPE_INITIALIZATION_FAILED("PII_TYPE_INITIALIZATION_FAILED"),
		INVALID_HEADER_RULE("INVALID_HEADER_RULE"),
		INVALID_HTTP_API_COMPONENT_NAME("INVALID_HTTP_API_COMPONENT_NAME"),
		INVALID_TEMPLATE_DATA("INVALID_TEMPLATE_DATA"),
		INVALID_TEMPLATE_TYPE("INVALID_TEMPLATE_TYPE"),
		ERROR_RATE_LIMIT_RULE_MISCONFIGURATION("ERROR_RATE_LIMIT_RULE_MISCONFIGURATION"),
		ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION("ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION"),
		PATH_PATTERN_NOT_VALID("PATH_PATTERN_NOT_VALID"),
		PATH_PATTERN_DOES_NOT_EXIST("PATH_PATTERN_DOES_NOT_EXIST"),
		DUPLICATE_PARAM_RULE("DUPLICATE_PARAM_RULE"),
		INVALID_PROTOCOL("INVALID_PROTOCOL"),
		DUPLICATE_COOKIE_RULE("DUPLICATE_COOKIE_RULE"),
		DUPLICATE_REQUEST_HEADER_RULE("DUPLICATE_REQUEST_HEADER_RULE"),
		INVALID_LOCATION_NAME("INVALID_LOCATION_NAME"),
		INVALID_LOCATION_CONFIGURATION("INVALID_LOCATION_CONFIGURATION"),
		INVALID_WORK_LOCATION_CONFIGURATION("INVALID_WORK_LOCATION_CONFIGURATION"),
		INVALID_IP_GROUP_ID("INVALID_IP_GROUP_ID"),
		INVALID_IP_GROUP_NAME("INVALID_IP_GROUP_NAME"),
		INVALID_IP_MAP("INVALID_IP_MAP"),
		INVALID_IP_STORE("INVALID_IP_STORE"),
		INVALID_THREAT_ID("INVALID_THREAT_ID"),
		INVALID_UNSAFE_IP_LIST("INVALID_UNSAFE_IP_LIST"),
		/**
		 * Constants declared without an argument use the no-argument constructor below, so their
		 * message is simply their name; for example, CAPTCHA_INITIALIZATION_FAILED yields
		 * "CAPTCHA_INITIALIZATION_FAILED".
		 */
		HTTP_REQUEST_RULE_INITIALIZATION_FAILED,
		CAPTCHA_INITIALIZATION_FAILED,
		INVALID_CAPTCHA_CHALLENGE,
		JAVA_INSTRUMENTATION_INITIALIZATION_FAILED("JAVA_INSTRUMENTATION_FAILED"),
		INVALID_JAVA_INSTRUMENTATION,
		RASP_CONFIGURATION_INITIALIZATION_FAILED("RASP_CONFIGURATION_INITIALIZATION_FAILED"),
		API_SECURITY_CONFIGURATION_INITIALIZATION_FAILED;
		
		/**
		 * Both constructors fix this at 400, so no constant can carry another status.
		 */
		private final int statusCode;
		private final String message;
		private final String localizedMessage;
		
		/**
		 * The localized message always comes from name() and never depends on the argument; only
		 * getMessage() reflects respMessage.
		 */
		WAFConfigurationErrorCode(String respMessage)
		{
			this.statusCode = 400;
			this.localizedMessage = this.name();
			this.message = respMessage;
		}
		
		/**
		 * Used by constants with no string, making message, localized message and name identical.
		 */
		WAFConfigurationErrorCode()
		{
			this.statusCode = 400;
			this.localizedMessage =this.name();
			this.message = this.name();
		}
		@Override
		public int getStatusCode()
		{
			return statusCode;
		}
		
		@Override
		public String getMessage()
		{
			return message;
		}
		
		@Override
		public String getLocalizedMessage()
		{
			return localizedMessage;
		}
	}
	
	/**
	 * Accepts any ConfigurationErrorCode implementation, not only this enum, so codes defined
	 * elsewhere can also be raised through this type.
	 */
	public WAFConfigurationException(ConfigurationErrorCode ruleCode)
	{
		super(ruleCode);
	}
	
	/**
	 * Keeps the underlying failure as the cause, so the lower-level stack trace stays reachable
	 * when it is wrapped.
	 */
	public WAFConfigurationException(ConfigurationErrorCode ruleCode, Throwable throwable)
	{
		super(ruleCode, throwable);
	}

	/**
	 * Returns text only: the alarm message for the INVALID_ZSEC_CONFIGURATION code, with the
	 * caller's detail passed through to ZSecDevAlarm.getMessage. Callers still decide whether to
	 * log or throw.
	 */
	public static String getConfigUpdateFailedMessage(String message)
	{
		return ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.INVALID_ZSEC_CONFIGURATION, message);
	}
}
