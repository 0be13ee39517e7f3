/*
 * Writes MCP replies into an HttpResponseDefinition. Every body goes through one private write
 * that sets the status and a UTF-8 JSON content type, prints the payload, and turns any
 * IOException into McpWriteException; streamed replies instead get the writer from openStream
 * after the same status and content type are set. The two GET views take null to answer a HEAD
 * with headers only, and HTTP-level errors are sent as a small JSON object with a message field.
 */
package com.zoho.security.apisecurity.mcp;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.mcp.McpResponse;
import com.zoho.security.mcp.error.McpTransportErrorCode;
import com.zoho.security.mcp.error.McpWriteException;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.Writer;

/**
 * The JSON-RPC response the catalogued HTTP APIs' MCP server writes, into an {@link HttpResponseDefinition}.
 * <p>
 * An accepted request that draws no reply is answered with {@code 202 Accepted}.
 *
 */
public final class HttpAPIMcpResponse extends McpResponse
{

	/**
	 * HTTP status for a delivered reply: the semantic outcome — success or JSON-RPC error — rides inside the JSON-RPC envelope.
	 */
	private static final int STATUS_OK = 200;

	/** HTTP status for an accepted request that draws no response body. */
	private static final int STATUS_ACCEPTED = 202;

	private final HttpResponseDefinition response;

	/**
	 * @param response the HTTP response definition to write into.
	 */
	public HttpAPIMcpResponse(HttpResponseDefinition response)
	{
		this.response = response;
	}

	/**
	 * The response definition the reply is written to.
	 *
	 * @return the wrapped response definition.
	 */
	public HttpResponseDefinition getResponseDefinition()
	{
		return response;
	}

	@Override
	protected void write(String replyJson) throws McpWriteException
	{
		write(STATUS_OK, replyJson);
	}

	@Override
	protected Writer openStream() throws McpWriteException
	{
		try
		{
			response.setStatus(STATUS_OK);
			response.setContentType("application/json; charset=UTF-8");
			// The caller writes the streamed reply through the returned writer; status and content
			// type are set first because they must be in place before any body.
			return response.getWriter();
		}
		catch (IOException broken)
		{
			throw new McpWriteException(McpTransportErrorCode.RESPONSE_WRITE_FAILED, "MCP streamed reply could not be opened", broken);
		}
	}

	@Override
	public void accepted()
	{
		// Only the status is set, with no content type and no body, since such a request draws no
		// reply.
		response.setStatus(STATUS_ACCEPTED);
	}

	/**
	 * Writes the tool-list view.
	 *
	 * @param toolList {@code null} to answer a {@code HEAD} with status and content type only, or the list already serialised to JSON.
	 *
	 * @throws McpWriteException if the reply could not be written.
	 */
	public void writeToolListView(String toolList) throws McpWriteException
	{
		if (toolList == null)
		{
			response.setStatus(STATUS_OK);
			response.setContentType("application/json; charset=UTF-8");
			return;
		}

		write(STATUS_OK, toolList);
	}

	/**
	 * Writes the MCP definition view, marked not to be stored by caches and not to be content-sniffed.
	 *
	 * @param definition {@code null} for a {@code HEAD}, or the definition already serialised to JSON.
	 *
	 * @throws McpWriteException if the reply could not be written.
	 */
	public void writeDefinitionView(String definition) throws McpWriteException
	{
		// Set before the HEAD check, so a HEAD receives the same caching and sniffing headers as a
		// GET.
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("X-Content-Type-Options", "nosniff");
		if (definition == null)
		{
			response.setStatus(STATUS_OK);
			response.setContentType("application/json; charset=UTF-8");
			return;
		}

		write(STATUS_OK, definition);
	}

	@Override
	public void writeHttpError(int status, String message) throws McpWriteException
	{
		// Example: writeHttpError(400, "Bad") writes status 400 with body {"message":"Bad"};
		// building a node rather than concatenating text lets the serialisation escape quotes in
		// the message.
		ObjectNode node = JacksonLibrary.MAPPER.createObjectNode();
		node.put("message", message);
		write(status, serialize(node));
	}

	private void write(int status, String payload) throws McpWriteException
	{
		try
		{
			// Status and content type are set before anything is printed, so they are in place
			// when the body goes out.
			response.setStatus(status);
			response.setContentType("application/json; charset=UTF-8");
			// The writer is neither flushed nor closed here; that is left to whoever owns the
			// response.
			response.getWriter().print(payload);
		}
		catch (IOException broken)
		{
			throw new McpWriteException(McpTransportErrorCode.RESPONSE_WRITE_FAILED, "MCP reply could not be written", broken);
		}
	}

}
