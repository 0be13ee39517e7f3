/*
 * Represents one prompt. Its list entry is built once in the constructor and returned as-is by
 * definition. writeGetResult streams the prompts/get body from a Reader the caller supplies. The
 * template text is copied straight into the text field of the single user message, whose content
 * is one object rather than an array.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.Reader;

/**
 * A registered prompt: a canned user-message template, served as a single user
 * message by streaming the template text. There is no variable substitution;
 * the template text is the whole message.
 */
public final class McpPrompt {

  private final String name;
  private final String description;
  private final ObjectNode definition;

  public McpPrompt(String name, String title, String description) {
    this.name = name;
    this.description = description;
    ObjectNode node = JacksonLibrary.MAPPER.createObjectNode();
    node.put("name", name);
    // Unlike the optional title in McpImplementation, title and description are always put here,
    // so a null becomes JSON null.
    node.put("title", title);
    node.put("description", description);
    this.definition = node;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the stored node itself, so any change a caller makes to it alters every later listing.
   */
  public ObjectNode definition() {
    return definition;
  }

  /**
   * Writes a {@code prompts/get} result around the template text, streamed from
   * {@code template} (never materialized) as a single user message.
   */
  public void writeGetResult(JsonGenerator json, Reader template) throws IOException {
    json.writeStartObject();
    json.writeStringField("description", description);
    json.writeArrayFieldStart("messages");
      json.writeStartObject();
      json.writeStringField("role", "user");
      json.writeObjectFieldStart("content");
        json.writeStringField("type", "text");
        json.writeFieldName("text");
        // Length -1 makes Jackson read the Reader to its end. The method never closes template, so
        // the caller owns it.
        json.writeString(template, -1);
      json.writeEndObject();
      json.writeEndObject();
    json.writeEndArray();
    json.writeEndObject();
  }

  @Override
  public String toString() {
    return "McpPrompt[" + name + "]";
  }
}
