/*
 * Constants of the Model Context Protocol as this server speaks it: the protocol revisions it can
 * answer an initialize handshake with.
 */
package com.zoho.security.mcp.constant;

import java.util.List;

public final class McpProtocolConstant {

    private McpProtocolConstant() {
    }

    /** MCP protocol revisions (dated spec versions). */
    public static final class Version {

        /**
         * The revisions this server supports, oldest first. The last entry is the newest and is
         * offered when a client asks for a revision not listed here.
         */
        public static final List<String> SUPPORTED = List.of("2024-11-05", "2025-03-26", "2025-06-18");

        private Version() {
        }
    }
}
