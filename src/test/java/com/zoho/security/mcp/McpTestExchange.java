package com.zoho.security.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.Writer;

/*
 * Hands one JSON-RPC message to an McpHandler and reads back the single answer it writes; a
 * streamed answer, a notification's acceptance or an HTTP error fails the test.
 */
public final class McpTestExchange {

    private McpTestExchange() {
    }

    public static JsonNode answer(McpHandler handler, String message) throws Exception {
        StringBuilder written = new StringBuilder();
        handler.handle(new McpRequest(JacksonLibrary.MAPPER.readTree(message)) {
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
        return JacksonLibrary.MAPPER.readTree(written.toString());
    }
}
