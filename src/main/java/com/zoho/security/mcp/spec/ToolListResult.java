/*
 * Holds already-rendered tool objects in a private copy and slices them into pages on demand. The
 * cursor for the next page is produced by MCPUtil.encodeCursor from the index where the page ends.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.mcp.util.MCPUtil;
import com.zoho.security.util.json.JacksonLibrary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A page of the {@code tools/list} result: an array of tools and an optional
 * opaque {@code nextCursor} encoding the offset of the next page.
 */
public final class ToolListResult {

  private final List<ObjectNode> tools;

  private ToolListResult(Collection<ObjectNode> renderedTools) {
    this.tools = new ArrayList<>(renderedTools);
  }

  public static ToolListResult of(Collection<ObjectNode> renderedTools) {
    return new ToolListResult(renderedTools);
  }

  public int size() {
    return tools.size();
  }

  /** Full-list form. */
  public ObjectNode toJson() {
    return toJson(0, Integer.MAX_VALUE);
  }

  /**
   * Paginated form. {@code start} is the offset of the first tool to include
   * and {@code pageSize} the maximum number to include. If tools remain after
   * this page the response includes an opaque {@code nextCursor} the client can
   * pass back.
   */
  public ObjectNode toJson(int start, int pageSize) {
    ObjectNode root = JacksonLibrary.MAPPER.createObjectNode();
    ArrayNode arr = root.putArray("tools");
    // Comparing pageSize with the remaining count avoids overflow in start + pageSize, which
    // matters because toJson() passes Integer.MAX_VALUE. Example: with 25 tools, start 0 and
    // pageSize 10 give end 10, while start 20 gives end 25.
    int end = pageSize > tools.size() - start ? tools.size() : start + pageSize;
    for (int i = start; i < end; i++) {
      arr.add(tools.get(i));
    }
    // With end 10 of 25, the cursor encodes 10. At end 25 no nextCursor is written, which marks
    // the last page.
    if (end < tools.size()) {
      root.put("nextCursor", MCPUtil.encodeCursor(end));
    }
    return root;
  }

  @Override
  public String toString() {
    return "ToolListResult[" + tools.size() + " tool(s)]";
  }
}
