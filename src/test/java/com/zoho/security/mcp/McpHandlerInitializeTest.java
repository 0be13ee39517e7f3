/*
 * Exercises the initialize exchange of an McpHandler through McpTestExchange, and the JSON of a
 * tool-call error. The handler's tool-list and tool-call overrides throw, so only initialize
 * handling may run. initialize checks the echoed id and the server name on every answer before the
 * tests look at the negotiated protocol version.
 */
package com.zoho.security.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.mcp.spec.ToolCallResult;

import org.junit.jupiter.api.Test;

class McpHandlerInitializeTest {

    private static final McpHandler HANDLER = new McpHandler() {
        @Override
        protected void handleToolList(McpRequest request, McpResponse response) {
            throw new AssertionError("not reached");
        }

        @Override
        protected void handleToolCall(McpRequest request, McpResponse response) {
            throw new AssertionError("not reached");
        }
    };

    private static JsonNode initialize(String params) throws Exception {
        JsonNode answer = McpTestExchange.answer(HANDLER, "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"initialize\",\"params\":" + params + "}");
        assertEquals(7, answer.path("id").asInt());
        assertEquals("zoho-security-agent-mcp", answer.at("/result/serverInfo/name").asText());
        return answer.path("result");
    }

    @Test
    void initializeEchoesASupportedVersionElseOffersTheNewest() throws Exception {
        // A supported version comes back as sent, while an unknown version, or none, gets the
        // newest version the handler offers.
        assertEquals("2024-11-05", initialize("{\"protocolVersion\":\"2024-11-05\"}").path("protocolVersion").asText());
        assertEquals("2025-06-18", initialize("{\"protocolVersion\":\"2099-01-01\"}").path("protocolVersion").asText());
        assertEquals("2025-06-18", initialize("{}").path("protocolVersion").asText());
    }

    @Test
    void toolCallErrorRendersTextBlocks() {
        // The suffix is appended to the first text block after a blank line, and the result
        // carries isError true.
        JsonNode json = ToolCallResult.error("Blocked").withFirstTextSuffixed("Try listTools").toJson();
        assertEquals("{\"content\":[{\"type\":\"text\",\"text\":\"Blocked\\n\\nTry listTools\"}],\"isError\":true}", json.toString());
    }
}
