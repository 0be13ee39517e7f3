/*
 * Models the capabilities object from two flags fixed at construction. Callers build it through
 * the toolsOnly and of factories, because the constructor is private. toJson always emits tools
 * and adds resources or prompts only when their flag is set.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.util.json.JacksonLibrary;

/**
 * The {@code capabilities} block the server returns from {@code initialize}.
 * {@code tools} is always advertised; {@code resources} and {@code prompts} only
 * appear when enabled.
 */
public final class McpServerCapabilities {

  private final boolean resources;
  private final boolean prompts;

  private McpServerCapabilities(boolean resources, boolean prompts) {
    this.resources = resources;
    this.prompts = prompts;
  }

  /** Tools-only capabilities (no resources or prompts). */
  public static McpServerCapabilities toolsOnly() {
    return new McpServerCapabilities(false, false);
  }

  public static McpServerCapabilities of(boolean resources, boolean prompts) {
    return new McpServerCapabilities(resources, prompts);
  }

  public ObjectNode toJson() {
    ObjectNode node = JacksonLibrary.MAPPER.createObjectNode();
    // Each advertised capability carries listChanged false. For example, of(true, false) yields
    // tools and resources entries but no prompts key.
    node.putObject("tools").put("listChanged", false);
    if (resources) {
      node.putObject("resources").put("listChanged", false);
    }
    if (prompts) {
      node.putObject("prompts").put("listChanged", false);
    }
    return node;
  }

  @Override
  public String toString() {
    return "McpServerCapabilities[tools" + (resources ? ", resources" : "")
        + (prompts ? ", prompts" : "") + "]";
  }
}
