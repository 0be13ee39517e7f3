/*
 * An agent exception that carries an ErrorCode, with an optional cause and message, together with
 * the agent's own set of codes. Each WAFAgentErrorCode reports status 400, uses its constant name
 * as the localized message, and uses the constructor string as the message. The two strings match
 * for every constant except INVALID_HEARTBEAT_DISABLE_TIME, whose message is
 * RECEIVED_INVALID_DISABLE_TIME. Code that compares by message instead of by name will therefore
 * miss that constant.
 */
package com.zoho.security.agent.error;

import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class WAFAgentException extends GeneralException{
	public WAFAgentException(ErrorCode errorCode) {
		super(errorCode);
	}

	public WAFAgentException(ErrorCode errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}
	
	public WAFAgentException(ErrorCode errorCode,String errormsg, Throwable throwable) {
		super(errorCode,errormsg, throwable);
	}
	
	public enum WAFAgentErrorCode implements ErrorCode{
		AGENT_TASK_SCHEDULED_ALREADY("AGENT_TASK_SCHEDULED_ALREADY"),
		AGENT_TASK_NOT_SCHEDULED("AGENT_TASK_NOT_SCHEDULED"),
		SYSTEM_AUTH_KEY_NOT_CONFIGURED("SYSTEM_AUTH_KEY_NOT_CONFIGURED"),
		SYSTEM_AUTH_KEY_INITIALIZATION_FAILED("SYSTEM_AUTH_KEY_INITIALIZATION_FAILED"),
		SYSTEM_AUTH_TOKEN_GENERATION_FAILED("SYSTEM_AUTH_TOKEN_GENERATION_FAILED"),
		AGENT_V0_INITIALISATION_FAILED("AGENT_V0_INITIALISATION_FAILED"),
		UNSUPPORTED_FORMAT("UNSUPPORTED_FORMAT"),
		TRACE_ID_GENERATOR_INITIALIZED_FAILED("TRACE_ID_GENERATOR_INITIALIZED_FAILED"),
		AGENT_HEARTBEAT_FRESH_INIT_FAILED("AGENT_HEARTBEAT_FRESH_INIT_FAILED"),
		INVALID_HEARTBEAT_DISABLE_TIME("RECEIVED_INVALID_DISABLE_TIME"),
		CACHE_FILE_DELETION_FAILED("CACHE_FILE_DELETION_FAILED"),
		CACHE_FILE_STORE_FAILED("CACHE_FILE_STORE_FAILED"),
		API_SECURITY_CACHE_GENERATION_FAILED("API_SECURITY_CACHE_GENERATION_FAILED"),
		CAPTCHA_INITIALIZATION_FAILED("CAPTCHA_INITIALIZATION_FAILED"),
		FILE_ACCESS_FAILED("FILE_ACCESS_FAILED"),
		CONFIGURED_FILE_DOES_NOT_EXIST("CONFIGURED_FILE_DOES_NOT_EXIST");
		
		private final int statusCode;

		private final String message;
		
		private final String localizedMessage;

		@Override
		public int getStatusCode() {
			return statusCode;
		}		

		@Override
		public String getMessage() {
			return message;
		}
		
		@Override
		public String getLocalizedMessage() {
			return localizedMessage;
		}
		
		/**
		 * Every code gets status 400 whatever its kind. name() can be called here because an enum
		 * constant already has its name when its constructor runs.
		 */
		WAFAgentErrorCode(String msg) {
			this.statusCode = 400;
			this.localizedMessage = name();
			this.message = msg;
		}
	}

}
