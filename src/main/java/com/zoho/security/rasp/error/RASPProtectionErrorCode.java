/*
 * Why a RASP policy refused a call: one code per kind of runtime check. A RASPException carries
 * the code of the validator whose blocking policy matched.
 */
package com.zoho.security.rasp.error;

import com.zoho.security.util.error.ErrorCode;

public enum RASPProtectionErrorCode implements ErrorCode {
    SSRF_ATTACK_BLOCKED(403, "Outgoing request blocked: server side request forgery"),
    SQL_INJECTION_ATTACK_BLOCKED(403, "SQL statement blocked: SQL injection"),
    PATH_TRAVERSAL_ATTACK_BLOCKED(403, "File access blocked: path traversal"),
    CODE_INJECTION_ATTACK_BLOCKED(403, "Expression blocked: code injection"),
    IDOR_ATTACK_BLOCKED(403, "Data space access blocked: insecure direct object reference");

    private final int statusCode;
    private final String message;

    RASPProtectionErrorCode(int statusCode, String message) {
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

    @Override
    public String getLocalizedMessage() {
        return name();
    }
}
