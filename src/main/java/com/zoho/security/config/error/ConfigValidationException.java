/*
 * Thrown when a configuration value fails validation. It carries the error code, the name of the
 * attribute (null when there is none), the rejected value and the bare validation message;
 * getMessage combines them into one readable sentence, e.g.
 * Invalid value "0" for attribute "max-len": Value must be at least 1.
 */
package com.zoho.security.config.error;

import com.zoho.security.util.error.GeneralException;

public class ConfigValidationException extends GeneralException {
	
	private static final long serialVersionUID = 1L;
	
	private final String attributeName;
	
	private final transient Object value;
	
	private final String validationErrorMessage;
	
	/**
	 * A failure that concerns no single attribute; the message says it all.
	 */
	public ConfigValidationException(ConfigValidationErrorCode errorCode, String message) {
		this(errorCode, null, null, message, null);
	}
	
	public ConfigValidationException(ConfigValidationErrorCode errorCode, String attributeName, Object value, String message) {
		this(errorCode, attributeName, value, message, null);
	}
	
	public ConfigValidationException(ConfigValidationErrorCode errorCode, String attributeName, Object value, String message, Throwable cause) {
		super(errorCode, compose(errorCode, attributeName, value, message), cause);
		this.attributeName = attributeName;
		this.value = value;
		this.validationErrorMessage = message;
	}
	
	@Override
	public ConfigValidationErrorCode getErrorCode() {
		return (ConfigValidationErrorCode) errorCode;
	}
	
	/**
	 * @return the name of the attribute whose value was rejected, or null
	 */
	public String getAttributeName() {
		return attributeName;
	}
	
	/**
	 * @return the rejected value, which may be null
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * @return the validation message alone, without the attribute name and value
	 */
	public String getValidationErrorMessage() {
		return validationErrorMessage;
	}
	
	private static String compose(ConfigValidationErrorCode errorCode, String attributeName, Object value, String message) {
		String text = message != null ? message : ( errorCode != null ? errorCode.getMessage() : "Invalid value" );
		if( attributeName == null && value == null ) {
			return text;
		}
		StringBuilder composed = new StringBuilder();
		if( value != null ) {
			composed.append("Invalid value \"").append(value).append('"');
			if( attributeName != null ) {
				composed.append(" for attribute \"").append(attributeName).append('"');
			}
		}
		else {
			composed.append("Attribute \"").append(attributeName).append('"');
		}
		return composed.append(": ").append(text).toString();
	}
}
