/*
 * Carries every checked failure of the TIP agent. A fixed error code supplies the message when
 * input is invalid, and a cause is attached when build or init fails.
 */
package com.zoho.security.tip;

/**
 * The class <b>TIPAgentException</b> extends Exception class and it will be used to throw all the
 * exception occurs in TIP Agent.
 *
 */
public class TIPAgentException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The enum <b>TIPAgentErrorCode</b> holds all the error codes which are thrown as exception messages
     */
    public enum TIPAgentErrorCode {

        /**
         * The message is the constant's own name; the IPv4 and IPv6 searches throw it for
         * malformed addresses.
         */
        INVALID_IP_ADDRESS("INVALID_IP_ADDRESS"),

        CONNECTION_REFUSED("Unable to make a connection with TIP server");


        private final String message;

        /**
         * Represents an enum for error code message
         *
         * @param message contains a error message
         */
        TIPAgentErrorCode(String message) {
            this.message = message;
        }

        /**
         * Returns a error message
         *
         * @return String - error message
         */
        public String getMessage() {
            return this.message;
        }
    }


    /**
     * To throw exception with the specified message
     *
     * @param message the detail message
     */
    public TIPAgentException(final String message) {
        super(message);
    }

    /**
     * Used by initLocked to wrap the IOException or RuntimeException behind a failed build or
     * merge.
     */
    public TIPAgentException(final String message, final Exception ex) {
        super(message, ex);
    }
}
