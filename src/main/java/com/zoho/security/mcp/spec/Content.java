/*
 * Contract for one tools/call content block: its type discriminator and its JSON object form.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A piece of content inside a {@code tools/call} result.
 */
public interface Content {
  /** The {@code type} discriminator written into the JSON representation. */
  String type();

  ObjectNode toJson();
}
