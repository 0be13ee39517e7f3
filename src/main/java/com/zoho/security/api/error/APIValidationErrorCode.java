/*
 * Why an HTTP API request was refused by app protection, the HTTP firewall or a rate limit. Each code has an
 * HTTP status, a message and, where the refusal stands for a kind of attack, the AttackMeta the
 * access tracker records the block under (null otherwise). The localized message is the name.
 */
package com.zoho.security.api.error;

import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.util.error.ErrorCode;

public enum APIValidationErrorCode implements ErrorCode {

  INSECURE_TRANSPORT(403, "The API must be called over a secure transport", null),
  MATRIX_PARAMETER_NOT_ALLOWED(400, "Path or matrix parameters are not allowed in the request URI", AttackMeta.WEB_PARAMETER_TAMPERING),
  INVALID_METHOD(405, "The HTTP method is not allowed", AttackMeta.VULNERABILITY_SCAN),
  INVALID_REMOTE_IP(403, "The remote IP is not allowed", AttackMeta.MALICIOUS_IP_ACCESS),
  INTERNAL_IP_NOT_ALLOWED(403, "Access from an internal network is not allowed", null),
  ANONYMOUS_ACCESS_NOT_ALLOWED(403, "Access through an anonymous network is not allowed", AttackMeta.ANONYMOUS_IP_ACCESS),
  NON_GEO_FENCE_ACCESS_NOT_ALLOWED(403, "Access from outside the allowed locations is not allowed", null),
  HTTP_API_ACCESS_DENIED(403, "Access to the HTTP API is denied", null),
  RATE_LIMIT_EXCEEDED(429, "Too many requests: a rate limit of the HTTP API is exceeded", AttackMeta.DOS);

  private final int statusCode;
  private final String message;
  private final AttackMeta attackMeta;

  APIValidationErrorCode(int statusCode, String message, AttackMeta attackMeta) {
    this.statusCode = statusCode;
    this.message = message;
    this.attackMeta = attackMeta;
  }

  public AttackMeta getAttackMeta() {
    return attackMeta;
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
