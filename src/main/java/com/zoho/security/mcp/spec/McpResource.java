/*
 * Represents one resource. Its list entry is built once from the constructor arguments.
 * writeReadResult wraps text read from a Reader in a resources/read body with a single contents
 * entry, which repeats the same uri and mimeType. The generator must be at a point where a value
 * may be written, because the method opens and closes its own object.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.Reader;

/**
 * A registered resource: its list entry ({@code uri}, {@code name}, {@code title},
 * {@code description}, {@code mimeType}) and a writer that streams its text content.
 */
public final class McpResource {

  private final String uri;
  private final String mimeType;
  private final ObjectNode definition;

  public McpResource(String uri, String name, String title, String description, String mimeType) {
    this.uri = uri;
    this.mimeType = mimeType;
    ObjectNode node = JacksonLibrary.MAPPER.createObjectNode();
    node.put("uri", uri);
    node.put("name", name);
    node.put("title", title);
    node.put("description", description);
    // Every field is put even when null, so a null becomes JSON null rather than being left out.
    node.put("mimeType", mimeType);
    this.definition = node;
  }

  public String getUri() {
    return uri;
  }

  public ObjectNode definition() {
    return definition;
  }

  /**
   * Writes a {@code resources/read} result around the resource text, streamed
   * from {@code body} (never materialized).
   */
  public void writeReadResult(JsonGenerator json, Reader body) throws IOException {
    json.writeStartObject();
    json.writeArrayFieldStart("contents");
      json.writeStartObject();
      json.writeStringField("uri", uri);
      json.writeStringField("mimeType", mimeType);
      json.writeFieldName("text");
      // Length -1 streams until the Reader ends. body is not closed here, so the caller still owns
      // it.
      json.writeString(body, -1);
      json.writeEndObject();
    json.writeEndArray();
    json.writeEndObject();
  }

  @Override
  public String toString() {
    return "McpResource[" + uri + "]";
  }
}
