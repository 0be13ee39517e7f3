package com.zoho.security.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.mcp.spec.ToolCallResult;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.Writer;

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
        JsonNode envelope = JacksonLibrary.MAPPER.readTree(
                "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"initialize\",\"params\":" + params + "}");
        StringBuilder written = new StringBuilder();
        HANDLER.handle(new McpRequest(envelope) {
        }, new McpResponse() {
            @Override
            protected void write(String json) {
                written.append(json);
            }

            @Override
            protected Writer openStream() {
                throw new AssertionError("not streamed");
            }

            @Override
            public void accepted() {
                throw new AssertionError("not a notification");
            }

            @Override
            public void writeHttpError(int status, String message) {
                throw new AssertionError(status + " " + message);
            }
        });
        JsonNode answer = JacksonLibrary.MAPPER.readTree(written.toString());
        assertEquals(7, answer.path("id").asInt());
        assertEquals("zoho-security-agent-mcp", answer.at("/result/serverInfo/name").asText());
        return answer.path("result");
    }

    @Test
    void initializeEchoesASupportedVersionElseOffersTheNewest() throws Exception {
        assertEquals("2024-11-05", initialize("{\"protocolVersion\":\"2024-11-05\"}").path("protocolVersion").asText());
        assertEquals("2025-06-18", initialize("{\"protocolVersion\":\"2099-01-01\"}").path("protocolVersion").asText());
        assertEquals("2025-06-18", initialize("{}").path("protocolVersion").asText());
    }

    @Test
    void toolCallErrorRendersTextBlocks() {
        JsonNode json = ToolCallResult.error("Blocked").withFirstTextSuffixed("Try listTools").toJson();
        assertEquals("{\"content\":[{\"type\":\"text\",\"text\":\"Blocked\\n\\nTry listTools\"}],\"isError\":true}", json.toString());
    }
}
