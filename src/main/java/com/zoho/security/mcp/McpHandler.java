/*
 * Answers decoded MCP requests by method. Notifications and id-less requests are acknowledged
 * without a result, and the handshake and ping are answered here. Tool listing and tool calls go
 * to a subclass, while resources and prompts are served from lists a subclass may override.
 * Resource reads and prompt gets match a listed descriptor by exact key, then open a reader,
 * stream its text into the response and close it. Every result is written with the request's id,
 * and protocol errors are thrown as McpException for the caller to report.
 */
package com.zoho.security.mcp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.mcp.util.MCPUtil;
import com.zoho.security.mcp.error.McpException;
import com.zoho.security.mcp.error.McpProtocolException;
import com.zoho.security.mcp.error.McpTransportErrorCode;
import com.zoho.security.mcp.error.McpTransportException;
import com.zoho.security.mcp.spec.InitializeResult;
import com.zoho.security.mcp.spec.McpImplementation;
import com.zoho.security.mcp.spec.McpPrompt;
import com.zoho.security.mcp.spec.McpResource;
import com.zoho.security.mcp.spec.McpServerCapabilities;
import com.zoho.security.util.function.CheckedBiConsumer;
import com.zoho.security.util.function.CheckedSupplier;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MCP dispatch: routes a {@link McpRequest} to its handler and writes the answer into the
 * {@link McpResponse}. The two operations {@link #handleToolList} and {@link #handleToolCall}
 * are supplied by a subclass.
 */
public abstract class McpHandler {

    private static final Logger LOGGER = Logger.getLogger(McpHandler.class.getName());

    /** The name reported in the {@code initialize} handshake. */
    private static final String SERVER_NAME = "zoho-security-agent-mcp";
    /**
     * Reported together with SERVER_NAME as the implementation info in the initialize result.
     */
    private static final String SERVER_VERSION = "1.0.0";

    /**
     * Sent once, at handshake.
     */
    private static final String INSTRUCTIONS =
            "Tools are generated from this application's enforced API security contract. "
                    + "Every call runs through the application's security pipeline with your own "
                    + "credentials, exactly like a direct API call; a rejected call returns "
                    + "isError=true with the reason.";

    /**
     * Dispatches one request to its handler, writing the response into the supplied
     * {@link McpResponse}. A recognised method's handler speaks for the request; an unrecognised
     * one is refused naming the method, and an id-less request or a notification method is
     * answered with {@link McpResponse#accepted()}.
     *
     * @param request  the decoded request
     * @param response the envelope the answer fills in
     * @throws McpException when no result can be written to the envelope as given
     */
    public final void handle(McpRequest request, McpResponse response) throws McpException {
        // The method was resolved when the request was built, so an unrecognised name arrives here
        // as UNKNOWN.
        McpMethod method = request.getMcpMethod();
        // The id check comes first. A tools/call with no id, or with a null id, is acknowledged
        // and never executed, and so is an unknown method without an id; the initialized
        // notification is acknowledged even when it carries an id.
        if (request.isNotification() || method.isNotification()) {
            LOGGER.log(Level.FINE, "MCP notification {0} accepted", request.getMethod());
            response.accepted();
            return;
        }

        switch (method) {
            case INITIALIZE:
                handleInitialize(request, response);
                break;
            case TOOLS_LIST:
                handleToolList(request, response);
                break;
            case TOOLS_CALL:
                // Tool calls are only reached with an id present, so subclass handlers can write
                // their result under request.getId().
                handleToolCall(request, response);
                break;
            case RESOURCES_LIST:
                handleResourceList(request, response);
                break;
            case RESOURCES_READ:
                handleResourceRead(request, response);
                break;
            case PROMPTS_LIST:
                handlePromptList(request, response);
                break;
            case PROMPTS_GET:
                handlePromptGet(request, response);
                break;
            case PING:
                // Ping answers with an empty JSON object as its result.
                response.writeResult(request.getId(), JacksonLibrary.MAPPER.createObjectNode());
                break;
            default:
                // Only UNKNOWN reaches here, since the notification member already returned above.
                throw McpProtocolException.unknownMethod(request.getId(), request.getMethod());
        }
    }

    /**
     * Answers {@code tools/list}, writing to the supplied {@link McpResponse}.
     */
    protected abstract void handleToolList(McpRequest request, McpResponse response)
            throws McpException;

    /**
     * Performs one {@code tools/call} and writes its outcome to the supplied {@link McpResponse}.
     */
    protected abstract void handleToolCall(McpRequest request, McpResponse response)
            throws McpException;

    // ── The handshake ──

    /**
     * Negotiates the protocol version and declares what this server offers: the resources and
     * prompts capabilities are declared only when the backing serves any.
     *
     * @see InitializeResult
     */
    private void handleInitialize(McpRequest request, McpResponse response) throws McpException {
        JsonNode params = request.getParams();
        // asText(null) yields null when protocolVersion is absent or JSON null, and the version
        // negotiation then receives null.
        String requestedVersion = params == null ? null
                : params.path("protocolVersion").asText(null);
        // Capabilities follow the overridable lists. With the defaults both lists are empty, so
        // neither resources nor prompts is claimed.
        McpServerCapabilities capabilities =
                McpServerCapabilities.of(!getResources().isEmpty(), !getPrompts().isEmpty());
        InitializeResult result = new InitializeResult(
                InitializeResult.negotiateVersion(requestedVersion), capabilities,
                new McpImplementation(SERVER_NAME, null, SERVER_VERSION), INSTRUCTIONS);
        // Written under the request's id, which handle has already confirmed is present.
        response.writeResult(request.getId(), result.toJson());
    }

    // ── The optional resources and prompts surfaces ──

    /**
     * The resources this server serves. Empty by default: the handshake then claims no
     * {@code resources} capability.
     */
    protected List<McpResource> getResources() {
        return Collections.emptyList();
    }

    /**
     * The prompts this server serves. Empty by default; a non-empty list is what makes the
     * handshake claim the {@code prompts} capability.
     */
    protected List<McpPrompt> getPrompts() {
        return Collections.emptyList();
    }

    /**
     * Opens one resource's text as a stream &mdash; only called for a resource the backing
     * declares. The reader is closed once the result is written; empty when its text cannot be
     * obtained (the read answers an internal error naming no detail).
     */
    protected Optional<Reader> readResource(McpResource resource) throws IOException {
        // The default opens nothing, so a listed resource without an override is answered with an
        // internal error.
        return Optional.empty();
    }

    /**
     * Opens one prompt's text as a stream &mdash; only called for a prompt the backing declares.
     * Defaults to empty; the reader is closed once written, empty answers an internal error
     * naming no detail.
     */
    protected Optional<Reader> getPrompt(McpPrompt prompt) throws IOException {
        return Optional.empty();
    }

    /**
     * Answers {@code resources/list} with the {@link McpResource} definitions.
     */
    private void handleResourceList(McpRequest request, McpResponse response) throws McpException {
        // Called on every list request; with the default list, an empty array is returned.
        List<McpResource> resources = getResources();
        // Its return value is not used, so every resource is written on one page whatever cursor
        // arrived.
        MCPUtil.decodeCursor(request.getId(), cursorOf(request), resources.size());

        ObjectNode result = JacksonLibrary.MAPPER.createObjectNode();
        // The result has the shape {resources:[...]}, with each descriptor's definition in list
        // order and no next cursor.
        ArrayNode array = result.putArray("resources");
        for (McpResource resource : resources) {
            array.add(resource.definition());
        }
        response.writeResult(request.getId(), result);
    }

    /**
     * Answers {@code resources/read} &mdash; resolves the URI against the descriptors
     * {@code resources/list} publishes (so arbitrary URIs are never read) and writes the
     * resource's text.
     */
    private void handleResourceRead(McpRequest request, McpResponse response) throws McpException {
        JsonNode params = request.getParams();
        String uri = params == null ? null : params.path("uri").asText(null);
        // An empty string is refused the same way as an absent uri.
        if (uri == null || uri.isEmpty()) {
            throw McpProtocolException.missingParam(request.getId(), "uri");
        }
        // Matching is by exact string equality, and the first listed resource with that URI wins;
        // the list is fetched again here, not reused from the listing call.
        for (McpResource resource : getResources()) {
            if (resource.getUri().equals(uri)) {
                // The key name and URI are passed only for log messages; the lambda opens the
                // matched resource and the method reference writes the read result.
                writeText(request, response, "uri", uri,
                        () -> readResource(resource), resource::writeReadResult);
                return;
            }
        }
        // A URI that matches no descriptor is refused without opening anything.
        throw McpProtocolException.unknownResource(request.getId(), uri);
    }

    /**
     * Answers {@code prompts/list} with the {@link McpPrompt} definitions, exactly like
     * {@code resources/list}.
     */
    private void handlePromptList(McpRequest request, McpResponse response) throws McpException {
        List<McpPrompt> prompts = getPrompts();
        // As for resources, the cursor's decoded value is unused, and all prompts go out in one
        // page.
        MCPUtil.decodeCursor(request.getId(), cursorOf(request), prompts.size());

        ObjectNode result = JacksonLibrary.MAPPER.createObjectNode();
        ArrayNode array = result.putArray("prompts");
        for (McpPrompt prompt : prompts) {
            array.add(prompt.definition());
        }
        response.writeResult(request.getId(), result);
    }

    /**
     * Answers {@code prompts/get} &mdash; resolves the name against the descriptors
     * {@code prompts/list} publishes (so no other name ever runs) and writes the prompt's text.
     */
    private void handlePromptGet(McpRequest request, McpResponse response) throws McpException {
        JsonNode params = request.getParams();
        String name = params == null ? null : params.path("name").asText(null);
        // Absent, JSON null and empty names are all refused as a missing param.
        if (name == null || name.isEmpty()) {
            throw McpProtocolException.missingParam(request.getId(), "name");
        }
        for (McpPrompt prompt : getPrompts()) {
            // Exact, case-sensitive match; the first prompt with that name is used.
            if (prompt.getName().equals(name)) {
                writeText(request, response, "name", name,
                        () -> getPrompt(prompt), prompt::writeGetResult);
                return;
            }
        }
        // Names not in the list are refused before any text is opened.
        throw McpProtocolException.unknownPrompt(request.getId(), name);
    }

    /**
     * The shared run for the two text-returning surfaces, once the descriptor has matched: open
     * the source and write one result from its text. The text is streamed &mdash; opened here,
     * written forward, closed once written. A source that cannot be opened or has no text is
     * answered with {@code internal_error}, naming no detail.
     */
    private static void writeText(McpRequest request, McpResponse response, String fileKey,
            String fileValue, CheckedSupplier<Optional<Reader>, IOException> opener,
            CheckedBiConsumer<JsonGenerator, Reader, IOException> writer) throws McpException {
        // Opening happens before writeStreamedResult is called, so an open failure is raised
        // before this method writes anything.
        Optional<Reader> opened;
        try {
            opened = opener.get();
        } catch (IOException unopenable) {
            LOGGER.log(Level.WARNING,
                    "MCP entry with {0} {1} was listed but its text could not be opened: {2}",
                    new Object[] { fileKey, fileValue, unopenable.toString() });
            // The cause is attached to the exception, but the message is only the code's generic
            // text, so the client sees no detail.
            throw new McpTransportException(McpTransportErrorCode.INTERNAL_ERROR,
                    McpTransportErrorCode.INTERNAL_ERROR.getMessage(), unopenable);
        }
        if (opened.isEmpty()) {
            LOGGER.log(Level.WARNING, "MCP entry with {0} {1} was listed but has no text",
                    new Object[] { fileKey, fileValue });
            // An empty Optional is treated like an open failure, but with no cause to attach.
            throw new McpTransportException(McpTransportErrorCode.INTERNAL_ERROR);
        }
        // The reader is closed when writeStreamedResult returns or throws. The writer callback
        // receives the generator and this reader and writes the result body from it.
        try (Reader reader = opened.get()) {
            response.writeStreamedResult(request.getId(),
                    generator -> writer.accept(generator, reader));
        } catch (IOException unclosable) {
            // The result was answered before the reader closed; a failure at close loses nothing written.
            LOGGER.log(Level.WARNING,
                    "MCP entry with {0} {1} was answered but its reader could not be closed: {2}",
                    new Object[] { fileKey, fileValue, unclosable.toString() });
        }
    }

    /**
     * The {@code cursor} a client echoes back on a list request (absent on the first page).
     *
     * @return the raw cursor string, or {@code null} when absent
     */
    protected static String cursorOf(McpRequest request) {
        // Example: params {"cursor":"abc"} gives "abc"; with no cursor field, path returns a
        // missing node and asText(null) gives null.
        JsonNode params = request.getParams();
        return params == null ? null : params.path("cursor").asText(null);
    }
}
