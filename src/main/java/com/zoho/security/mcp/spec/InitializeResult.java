/*
 * Holds the initialize response fields and renders them as a Jackson object, delegating the
 * capabilities and serverInfo subtrees to their own toJson methods. negotiateVersion is a static
 * helper whose result is meant to feed the protocolVersion argument. instructions is dropped from
 * the JSON when null or empty.
 */
package com.zoho.security.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.mcp.constant.McpProtocolConstant;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.json.JacksonLibrary;

import java.util.List;

/**
 * The response to {@code initialize}: { {@code protocolVersion}, {@code capabilities},
 * {@code serverInfo}, optional {@code instructions} }.
 *
 * <p>The server advertises {@code tools} always and {@code resources} / {@code prompts}
 * only when enabled ({@link McpServerCapabilities}). The negotiated protocol version
 * is either the client's supported request or the latest version the server supports.
 */
public final class InitializeResult {

  private final String protocolVersion;
  private final McpServerCapabilities capabilities;
  private final McpImplementation serverInfo;
  private final String instructions;

  public InitializeResult(String protocolVersion, McpServerCapabilities capabilities,
      McpImplementation serverInfo, String instructions) {
    this.protocolVersion = protocolVersion;
    this.capabilities = capabilities;
    this.serverInfo = serverInfo;
    this.instructions = instructions;
  }

  /**
   * Picks the protocol version to answer with for an {@code initialize} request:
   * the client's requested version if this server supports it, otherwise the
   * newest version this server supports.
   */
  public static String negotiateVersion(String requested) {
    // The last entry is treated as the newest version, so SUPPORTED must be ordered oldest first
    // and must not be empty, or get throws.
    List<String> supported = McpProtocolConstant.Version.SUPPORTED;
    // A null, empty or unknown request falls through to the fallback below. For example, a request
    // for a version absent from SUPPORTED gets the last entry instead.
    if (!StringUtil.isEmpty(requested) && supported.contains(requested)) {
      return requested;
    }
    return supported.get(supported.size() - 1);
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public ObjectNode toJson() {
    ObjectNode root = JacksonLibrary.MAPPER.createObjectNode();
    root.put("protocolVersion", protocolVersion);
    // capabilities and serverInfo are not checked, so both must be non-null by the time toJson is
    // called.
    root.set("capabilities", capabilities.toJson());
    root.set("serverInfo", serverInfo.toJson());
    if (!StringUtil.isEmpty(instructions)) {
      root.put("instructions", instructions);
    }
    return root;
  }

  @Override
  public String toString() {
    return "InitializeResult[" + protocolVersion + ", " + serverInfo + "]";
  }
}
