/*
 * The error member of a JSON-RPC 2.0 response: a numeric code (such as -32601 method not found or
 * -32602 invalid params) and a short message. toJson renders it as {"code":..,"message":..}, the
 * object McpResponse places under "error".
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.util.json.JacksonLibrary;

/**
 * A JSON-RPC error object.
 */
public final class JsonRpcError {

  private final int code;
  private final String message;

  public JsonRpcError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  /**
   * @return a new {@code {"code":..,"message":..}} node
   */
  public ObjectNode toJson() {
    ObjectNode node = JacksonLibrary.MAPPER.createObjectNode();
    node.put("code", code);
    node.put("message", message);
    return node;
  }
}
