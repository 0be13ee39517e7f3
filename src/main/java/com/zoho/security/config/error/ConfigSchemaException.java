/*
 * Thrown while a configuration schema is being declared and the declaration itself is wrong (for
 * example a range with its minimum above its maximum). Schemas are declared in static
 * initializers, so this exception is unchecked. It carries its error code, the attribute name when
 * known, and the message.
 */
package com.zoho.security.config.error;

public class ConfigSchemaException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private final ConfigSchemaErrorCode errorCode;
	
	private final String attributeName;
	
	public ConfigSchemaException(ConfigSchemaErrorCode errorCode, String attributeName, String message) {
		super(compose(errorCode, attributeName, message));
		this.errorCode = errorCode;
		this.attributeName = attributeName;
	}
	
	public ConfigSchemaErrorCode getErrorCode() {
		return errorCode;
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	
	private static String compose(ConfigSchemaErrorCode errorCode, String attributeName, String message) {
		String text = message != null ? message : ( errorCode != null ? errorCode.getMessage() : null );
		if( attributeName == null ) {
			return text;
		}
		return "Attribute \"" + attributeName + "\": " + text;
	}
}
