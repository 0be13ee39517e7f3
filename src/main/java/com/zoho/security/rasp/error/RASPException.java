/*
 * Thrown before (or, for a redirect, after) a wrapped call when a blocking RASP policy matched:
 * the instrumented code must abort the call. The error code names the kind of attack, and the
 * attack that matched is kept for the caller's report.
 */
package com.zoho.security.rasp.error;

import com.zoho.security.core.attack.Attack;
import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class RASPException extends GeneralException {

    private static final long serialVersionUID = 1L;

    private final transient Attack attack;

    public RASPException(ErrorCode errorCode, Attack attack) {
        super(errorCode, attack != null ? errorCode.getMessage() + ": " + attack.getName() : errorCode.getMessage(), null);
        this.attack = attack;
    }

    public Attack getAttack() {
        return attack;
    }
}
