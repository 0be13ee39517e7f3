/*
 * A text block of a tools/call result: {"type":"text","text":...}. The text is kept as given, and
 * toJson writes JSON null for a null text.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.util.json.JacksonLibrary;

/** Plain text content, the only content type the agent produces. */
public final class TextContent implements Content {

  private static final String TYPE = "text";

  private final String text;

  public TextContent(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public String type() {
    return TYPE;
  }

  @Override
  public ObjectNode toJson() {
    ObjectNode node = JacksonLibrary.MAPPER.createObjectNode();
    node.put("type", TYPE);
    node.put("text", text);
    return node;
  }

  @Override
  public String toString() {
    return "TextContent[" + text + "]";
  }
}
