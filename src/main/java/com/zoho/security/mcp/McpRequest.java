/*
 * Subclasses only construct it. Every field except the cached tool name is fixed once the
 * constructor returns, and handlers read the params and arguments as nodes without further
 * decoding.
 */
package com.zoho.security.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.mcp.config.McpToolConfigSchema;
import com.zoho.security.mcp.error.McpProtocolErrorCode;
import com.zoho.security.mcp.error.McpProtocolException;

/**
 * The envelope of an inbound protocol line &mdash; id, method, params &mdash; decoded once and
 * carried by reference into every handler.
 *
 * <p>The resolved {@link McpMethod} is decided at construction; the tool name is resolved on
 * first use and cached.
 *
 * @see McpMethod
 * @see McpHandler#handle(McpRequest, McpResponse)
 */
public abstract class McpRequest {

    private final JsonNode id;
    private final String method;
    private final JsonNode params;

    /** The resolved method; decided once at construction. */
    private final McpMethod mcpMethod;

    /** The tool name, resolved and validated on first use. */
    private String toolName;

    /**
     * Decodes the envelope of a line; the arguments stay in the node until a handler asks for
     * them.
     *
     * @param envelope the decoded top-level object of the line
     */
    protected McpRequest(JsonNode envelope) {
        // path never returns null: an absent id becomes a missing node, which isNotification
        // treats as a notification.
        this.id = envelope.path("id");
        // An absent method becomes an empty string, which resolves to UNKNOWN.
        this.method = envelope.path("method").asText("");
        // Absent params also become a missing node, so later path calls on them return missing
        // nodes rather than failing.
        this.params = envelope.path("params");
        this.mcpMethod = McpMethod.of(method);
    }

    /**
     * @return the JSON-RPC request id, or a missing node for a notification
     */
    public JsonNode getId() {
        return id;
    }

    /**
     * @return the wire method name as received
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return the method this server dispatches on ({@link McpMethod#UNKNOWN} for anything
     * outside the supported set)
     */
    public final McpMethod getMcpMethod() {
        return mcpMethod;
    }

    /**
     * @return the {@code params} node, or a missing node when the request carried none
     */
    public JsonNode getParams() {
        return params == null ? MissingNode.getInstance() : params;
    }

    /**
     * @return {@code true} when no id was carried &mdash; a notification
     */
    public boolean isNotification() {
        // A JSON null id counts the same as an absent one, while an id of 0 or an empty string is
        // still an id.
        return id == null || id.isMissingNode() || id.isNull();
    }

    /**
     * @return the {@code params.name} of a {@code tools/call}, validated against
     * {@link McpToolConfigSchema#TOOL_NAME}
     * @throws McpProtocolException when the tool name is missing or unusable
     */
    public final String getToolName() throws McpProtocolException {
        // The name is cached only after it passes validation, so a bad name is validated and
        // refused again on every call.
        if (toolName == null) {
            // With no name field, asText(null) hands null to the validator, which decides whether
            // that is refused.
            String declared = params == null ? null : params.path("name").asText(null);
            try {
                McpToolConfigSchema.TOOL_NAME.validate(declared);
            } catch (ConfigValidationException unusable) {
                // The validator's message is appended so the client learns why the name was
                // refused, and the request id is kept for the error reply.
                throw new McpProtocolException(id, McpProtocolErrorCode.INVALID_PARAMS,
                        "tools/call requires a valid tool name: " + unusable.getMessage());
            }
            toolName = declared;
        }
        return toolName;
    }

    /**
     * @return the {@code params.arguments} node, or a missing node when the request carried none
     */
    public final JsonNode getArguments() {
        // arguments is not checked for being an object; a missing field gives a missing node.
        return params == null ? MissingNode.getInstance() : params.path("arguments");
    }

    @Override
    public String toString() {
        // Example: method tools/call with id 7 prints as the simple class name followed by
        // [tools/call id=7], and an id-less request ends with (notification).
        return getClass().getSimpleName() + "["
                + method + (isNotification() ? " (notification)" : " id=" + id) + "]";
    }
}
