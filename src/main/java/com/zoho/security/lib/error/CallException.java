/*
 * Thrown when a wrapped call (lib.Call) cannot be set up or carried out by the wrapper itself, as
 * opposed to a RASPException, which refuses the call.
 */
package com.zoho.security.lib.error;

import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class CallException extends GeneralException {

    private static final long serialVersionUID = 1L;

    public CallException(ErrorCode errorCode) {
        super(errorCode);
    }

    public CallException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
