/*
 * A WAFAgentException for initialisation errors only; its constructors accept only
 * WAFAgentInitialisationErrorCode. Catch blocks written for WAFAgentException also receive it.
 * Each code has status 400, and its message and localized message both equal the constant name.
 */
package com.zoho.security.agent.error;

import com.zoho.security.util.error.ErrorCode;

public class WAFAgentInitialisationException extends WAFAgentException{
	
	public WAFAgentInitialisationException(WAFAgentInitialisationErrorCode errorCode) {
		super(errorCode);
	}

	public WAFAgentInitialisationException(WAFAgentInitialisationErrorCode errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}
	
	public enum WAFAgentInitialisationErrorCode implements ErrorCode{
		PORTAL_NOT_CONFIGURED("PORTAL_NOT_CONFIGURED"),
		AGENT_INITIALISATION_FAILED("AGENT_INITIALISATION_FAILED"),
		AGENT_NOT_INITIALIZED("AGENT_NOT_INITIALIZED"),
		AGENT_ALREADY_INITIALIZED("AGENT_ALREADY_INITIALIZED"),
		BOOT_CONFIGURATION_NOT_EXISTS("BOOT_CONFIGURATION_NOT_EXISTS"),
		INVALID_AGENT_MODE("INVALID_AGENT_MODE"),		
		INVALID_BOOT_CONFIGURATION("INVALID_BOOT_CONFIGURATION"),
		APP_NOT_CONFIGURED("APP_NOT_CONFIGURED"),
		INVALID_AGENT_CACHE_LOCATION("INVALID_AGENT_CACHE_LOCATION"),
		/**
		 * Java allows the trailing comma before the semicolon; it adds no constant.
		 */
		INVALID_AGENT_HEART_BEAT_INTERVAL_TIME("INVALID_AGENT_HEART_BEAT_INTERVAL_TIME"),;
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
		 * Status 400 is fixed for all codes, so callers cannot tell initialisation failures apart
		 * by status alone.
		 */
		WAFAgentInitialisationErrorCode(String msg) {
			this.statusCode = 400;
			this.localizedMessage = name();
			this.message = msg;
		}
	}

}
