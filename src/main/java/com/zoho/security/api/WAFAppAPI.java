/*
 * Base of the application APIs the agent knows from configuration (HTTP or gRPC). Each API has the
 * protocol it is served over and a key unique within that protocol, e.g. "Orders/Get" for a gRPC
 * method; the request definition that matched an API points to it (APIDefinition.getAppAPI).
 */
package com.zoho.security.api;

import com.zoho.security.api.type.APIDefinition;

public abstract class WAFAppAPI {

  private final APIDefinition.PROTOCOL protocol;
  private final String key;

  protected WAFAppAPI(APIDefinition.PROTOCOL protocol, String key) {
    this.protocol = protocol;
    this.key = key;
  }

  public APIDefinition.PROTOCOL getProtocol() {
    return protocol;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return protocol + " " + key;
  }
}
