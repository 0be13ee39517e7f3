/*
 * Thrown by a ResourceAccess when the access to its resource cannot be recorded for the current
 * application API.
 */
package com.zoho.security.lib.error;

import com.zoho.security.util.error.ErrorCode;

public class ResourceAccessException extends CallException {

    private static final long serialVersionUID = 1L;

    public ResourceAccessException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
