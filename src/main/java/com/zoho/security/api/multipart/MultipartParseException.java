/*
 * An exception for multipart parsing failures that carries a ParserErrorCodes value. Its message
 * is chosen by a fallback chain.
 */
package com.zoho.security.api.multipart;

import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class MultipartParseException extends GeneralException {

    public MultipartParseException(ParserErrorCodes errorCode, String errorMessage, Throwable throwable) {
        super(errorCode, errorMessage, throwable);
    }

    @Override
    public String getMessage() {
        // The fallback runs explicit message, then cause message, then code message. The adapters
        // pass a null message, so they report the wrapped Tomcat exception's text, or
        // "PARSE_ERROR" if there is no cause.
        if(errorMessage != null) {
            return errorMessage;
        } else if(cause != null) {
            return cause.getMessage();
        } else if(errorCode != null) {
            return errorCode.getMessage();
        }
        return null;
    }

    public static enum ParserErrorCodes implements ErrorCode {
        SIZE_LIMIT_EXCEEDED("SIZE_LIMIT_EXCEEDED"), PARSE_ERROR("PARSE_ERROR");

        private final int statusCode;

        private final String message;

        private ParserErrorCodes(String message) {
          // Both codes report status 400.
          this.statusCode = 400;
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

        @Override
        public String getLocalizedMessage() {
            return null;
        }
      }
}
