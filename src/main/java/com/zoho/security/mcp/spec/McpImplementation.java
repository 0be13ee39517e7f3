/*
 * Describes one implementation and renders it as a JSON object with name and version, plus title
 * only when title is non-empty.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.json.JacksonLibrary;

/** {@code implementation} block: {@code name}, optional {@code title}, {@code version}. */
public final class McpImplementation {

  private final String name;
  private final String title;
  private final String version;

  public McpImplementation(String name, String title, String version) {
    this.name = name;
    this.title = title;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public ObjectNode toJson() {
    ObjectNode node = JacksonLibrary.MAPPER.createObjectNode();
    node.put("name", name);
    // Title is optional, so a null or empty value is left out rather than written. Name and
    // version are always written, as JSON null if they are null.
    if (!StringUtil.isEmpty(title)) {
      node.put("title", title);
    }
    node.put("version", version);
    return node;
  }

  @Override
  public String toString() {
    return "McpImplementation[" + name + " " + version + "]";
  }
}
