/*
 * Raised when a rule action cannot be built from its configuration data.
 */
package com.zoho.security.core.rule.action.error;

import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class ActionException extends GeneralException {

    private static final long serialVersionUID = 1L;

    /**
     * Each code pairs an HTTP-style status with a message; only one constant exists, so adding a
     * failure kind means adding a constant here.
     */
    public enum ActionErrorCode implements ErrorCode {
        /**
         * EventAction throws this when it is built with null action data; the status 400 marks it
         * as a configuration fault rather than a server one.
         */
        ACTION_DATA_MISSING(400, "The rule action has no configuration data");

        private final int statusCode;

        private final String message;

        ActionErrorCode(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getMessage() {
            return message;
        }

        /**
         * Returns the constant's name, e.g. "ACTION_DATA_MISSING", not the message text.
         */
        @Override
        public String getLocalizedMessage() {
            return name();
        }
    }

    public ActionException(ActionErrorCode errorCode) {
        super(errorCode);
    }
}
