/*
 * An application HTTP API from configuration: its name, the path (a literal path or, when
 * isPathPattern, a pattern with path parameters), the method, and the optional action parameter
 * that tells apart APIs sharing path and method (e.g. "action=delete"). The key is
 * "METHOD path" plus "?name=value" when an action parameter is set.
 */
package com.zoho.security.api.http;

import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.type.APIDefinition;

public class WAFAppHttpAPI extends WAFAppAPI {

  private final String name;
  private final String path;
  private final String method;
  private final boolean pathPattern;
  private final String actionParamName;
  private final String actionParamValue;

  public WAFAppHttpAPI(String name, String path, String method, boolean pathPattern, String actionParamName, String actionParamValue) {
    super(APIDefinition.PROTOCOL.HTTP, method + " " + path + (actionParamName != null && actionParamValue != null ? "?" + actionParamName + "=" + actionParamValue : ""));
    this.name = name;
    this.path = path;
    this.method = method;
    this.pathPattern = pathPattern;
    this.actionParamName = actionParamName;
    this.actionParamValue = actionParamValue;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public String getMethod() {
    return method;
  }

  public boolean isPathPattern() {
    return pathPattern;
  }

  public String getActualActionParamName() {
    return actionParamName;
  }

  public String getActualActionParamValue() {
    return actionParamValue;
  }
}
