/*
 * Stands in for the exception of the circuit-breaker library that guards the shared cache calls.
 * That library is outside code no registry serves; this stand-in has only what the agent uses:
 * RedisCacheAPI throws it when a Redis call fails, and DbCacheFixedAccessInfo catches it to fall
 * back to counting on this server alone. Unchecked, as the callers declare no throws for it.
 */
package com.zoho.zcp.cb.v300;

public class CircuitBreakerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CircuitBreakerException(String message, Throwable cause) {
        super(message, cause);
    }
}
