/*
 * tools/list of the HTTP MCP handler over the example catalog with one tool per page: the
 * nextCursor of a page leads to the next one, the last page has none, and an unreadable cursor is
 * an invalid-params protocol error.
 */
package com.zoho.security.apisecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.mcp.HttpAPIMcpHandler;
import com.zoho.security.config.ConfigData;
import com.zoho.security.mcp.McpTestExchange;
import com.zoho.security.mcp.error.McpProtocolErrorCode;
import com.zoho.security.mcp.error.McpProtocolException;
import com.zoho.security.util.format.XMLDataFormat;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/**
 * Builds the MCP handler straight from the example catalog with a page size of 1, so each of the
 * catalog's two tools lands on a page of its own.
 */
class McpToolListPagingTest {

    /**
     * Wraps params into a tools/list message with id 1 and returns the whole JSON-RPC response, so
     * callers read result themselves.
     */
    private static JsonNode toolsList(HttpAPIMcpHandler handler, String params) throws Exception {
        return McpTestExchange.answer(handler, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\",\"params\":" + params + "}");
    }

    @Test
    void pagesFollowTheCursor() throws Exception {
        XMLDataFormat catalog = new XMLDataFormat(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("examples/tomcat/build-config/apisecurity.xml")).getDocumentElement());
        // mcpToolsPageSize(1) is set on the builder after the catalog's values are taken, which
        // spreads listUsers and getUser over two pages.
        APISecurityConfiguration configuration = APISecurityConfiguration.Builder
                .builderFrom(ConfigData.from(catalog, APISecurityConfigurationSchema.CONFIG_SCHEMA)).mcpToolsPageSize(1).build();
        HttpAPIMcpHandler handler = new HttpAPIMcpHandler(APISecurityCache.builder().configuration(configuration).build());

        JsonNode first = toolsList(handler, "{}").path("result");
        assertEquals(1, first.path("tools").size());
        assertEquals("listUsers", first.at("/tools/0/name").asText());
        // The nextCursor of the first page is sent back unchanged as the cursor of the second
        // request.
        JsonNode second = toolsList(handler, "{\"cursor\":\"" + first.path("nextCursor").asText() + "\"}").path("result");
        assertEquals("getUser", second.at("/tools/0/name").asText());
        // The last page carries no nextCursor, which is how a client knows to stop.
        assertFalse(second.has("nextCursor"), second.toString());

        // A cursor the handler cannot read does not come back as a result; it is thrown as
        // McpProtocolException with INVALID_PARAMS.
        McpProtocolException invalid = assertThrows(McpProtocolException.class, () -> toolsList(handler, "{\"cursor\":\"!!\"}"));
        assertEquals(McpProtocolErrorCode.INVALID_PARAMS, invalid.getErrorCode());
    }
}
