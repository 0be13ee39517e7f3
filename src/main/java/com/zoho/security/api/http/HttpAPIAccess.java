/*
 * The record of one finished HTTP API access, taken by the access tracker when the transaction
 * completes: the matched API rule (null when no configured API matched), the request's path and
 * method, what became of the access, the attack kinds recorded against it and how long it took.
 * Agent stats and sample records are built from it.
 */
package com.zoho.security.api.http;

import com.zoho.security.core.attack.AttackMeta;

import java.util.Collections;
import java.util.Set;

public class HttpAPIAccess {

  private final WAFAppHttpAPI httpAPIRule;
  private final String path;
  private final String method;
  private final WAFStatus status;
  private final Set<AttackMeta> attacks;
  private final long startTime;
  private final long endTime;

  public HttpAPIAccess(WAFAppHttpAPI httpAPIRule, String path, String method, WAFStatus status, Set<AttackMeta> attacks, long startTime, long endTime) {
    this.httpAPIRule = httpAPIRule;
    this.path = path;
    this.method = method;
    this.status = status;
    this.attacks = Collections.unmodifiableSet(attacks);
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public WAFAppHttpAPI getHttpAPIRule() {
    return httpAPIRule;
  }

  public String getPath() {
    return path;
  }

  public String getMethod() {
    return method;
  }

  public WAFStatus getStatus() {
    return status;
  }

  public Set<AttackMeta> getAttacks() {
    return attacks;
  }

  public long getStartTime() {
    return startTime;
  }

  /**
   * Milliseconds from the tracker's creation to the transaction's completion.
   */
  public long getDuration() {
    return endTime - startTime;
  }
}
