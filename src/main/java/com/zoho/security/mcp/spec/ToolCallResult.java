/*
 * Immutable tools/call result. Every with-method builds a new list and a new instance, leaving the
 * original untouched and carrying its error flag over. toJson renders each block through
 * Content.toJson in order, then adds the isError flag.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.util.json.JacksonLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result shape returned from {@code tools/call}:
 * {@code { "content": [ {type,text}… ], "isError": bool }}.
 *
 * <p>The {@code isError} flag is independent of whether the call succeeded at
 * the transport level — a tool that runs and returns a domain-level error sets
 * {@code isError: true} but the envelope still comes back as a result, not as a
 * JSON-RPC error.
 */
public final class ToolCallResult {

  private final List<Content> content;
  private final boolean error;

  private ToolCallResult(List<Content> content, boolean error) {
    // Copying before wrapping means later changes to the caller's list never show through, and
    // getContent hands out a read-only view.
    this.content = Collections.unmodifiableList(new ArrayList<>(content));
    this.error = error;
  }

  public static ToolCallResult text(String text) {
    return new ToolCallResult(Collections.singletonList(new TextContent(text)), false);
  }

  public static ToolCallResult error(String text) {
    return new ToolCallResult(Collections.singletonList(new TextContent(text)), true);
  }

  /**
   * Returns a copy with one more text block appended.
   */
  public ToolCallResult withText(String text) {
    List<Content> more = new ArrayList<>(content);
    more.add(new TextContent(text));
    return new ToolCallResult(more, error);
  }

  /**
   * Returns a copy with {@code text} folded into the content in place — appended to
   * the FIRST text block, or a new text block if there is no text block yet.
   * Returns this instance unchanged when {@code text} is null or empty.
   */
  public ToolCallResult withFirstTextSuffixed(String text) {
    if (text == null || text.isEmpty()) {
      return this;
    }
    List<Content> more = new ArrayList<>(content);
    // Only the first TextContent is changed. Any non-text blocks before it are skipped and kept in
    // place.
    for (int i = 0; i < more.size(); i++) {
      if (more.get(i) instanceof TextContent) {
        String existing = ((TextContent) more.get(i)).getText();
        more.set(i, new TextContent(
            (existing == null || existing.isEmpty()) ? text : existing + "\n\n" + text));
        return new ToolCallResult(more, error);
      }
    }
    // Reached only when no text block exists, including an empty content list, so the text is
    // appended as a new last block.
    more.add(new TextContent(text));
    return new ToolCallResult(more, error);
  }

  public List<Content> getContent() {
    return content;
  }

  public boolean isError() {
    return error;
  }

  public ObjectNode toJson() {
    ObjectNode root = JacksonLibrary.MAPPER.createObjectNode();
    ArrayNode blocks = root.putArray("content");
    for (Content c : content) {
      blocks.add(c.toJson());
    }
    root.put("isError", error);
    return root;
  }

  @Override
  public String toString() {
    return "ToolCallResult[isError=" + error + ", " + content + "]";
  }
}
