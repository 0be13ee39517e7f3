/*
 * Carries a gRPC validation error code into the shared ValidationException base, optionally tagged
 * with the name of the field that failed. When that name is present, it is appended to the
 * reported message.
 */
package com.zoho.security.agent.grpc.error;

import com.zoho.security.core.validator.error.ValidationException;

public class GrpcCallValidationException extends ValidationException {

    /**
     * Null unless one of the constructors that takes a field name was used.
     */
    private String fieldName;

    public GrpcCallValidationException(
            GrpcCallValidationErrorCode errorCode, String debugMessage) {
        super(errorCode, debugMessage);
    }

    public GrpcCallValidationException(
            GrpcCallValidationErrorCode errorCode, String debugMessage, String fieldName) {
        super(errorCode, debugMessage);
        this.fieldName = fieldName;
    }

    public GrpcCallValidationException(
            GrpcCallValidationErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public GrpcCallValidationException(
            GrpcCallValidationErrorCode errorCode, Throwable cause, String fieldName) {
        super(errorCode, cause);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
    
    @Override
    public String getMessage() {
    	// Built on every call rather than stored: a base message X with field amount gives "X for
    	// field: amount", and with no field name the base message is returned unchanged.
    	String message = super.getMessage();
    	if (fieldName != null) {
    		message = message + " for field: " + fieldName;
    	}
    	return message;
    }
}
