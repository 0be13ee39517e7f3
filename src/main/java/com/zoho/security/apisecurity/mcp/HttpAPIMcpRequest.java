/*
 * Reads an HTTP request body as a JSON-RPC envelope for the MCP base class. The body, whatever its
 * form, is turned into text with the request's character encoding, parsed with the shared Jackson
 * mapper and required to be a JSON object. Every way of failing ends in the same MISSING_ENVELOPE
 * transport error, which the handler answers as an HTTP error. The request definition is kept so
 * that a tool call can later be forwarded from it.
 */
package com.zoho.security.apisecurity.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.util.StreamUtil;
import com.zoho.security.mcp.McpRequest;
import com.zoho.security.mcp.error.McpTransportErrorCode;
import com.zoho.security.mcp.error.McpTransportException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The JSON-RPC request the catalogued HTTP APIs' MCP server receives, parsed from an {@link HttpAPIDefinition}'s body.
 * <p>
 * The body may be supplied as a {@link String}, a {@code byte[]} or an {@link InputStream}.
 *
 */
public final class HttpAPIMcpRequest extends McpRequest
{

	private final HttpAPIDefinition apiRequest;

	/**
	 * Parses the request's JSON-RPC envelope.
	 *
	 * @param request the HTTP request definition.
	 *
	 * @throws McpTransportException the body is absent, unreadable or not a JSON object.
	 */
	public HttpAPIMcpRequest(HttpAPIDefinition request) throws McpTransportException
	{
		// The envelope is parsed before the field is set, so a body that fails never yields a
		// request object.
		super(getBodyAsJson(request));
		this.apiRequest = request;
	}

	/**
	 * The request definition the envelope was parsed from.
	 *
	 * @return the wrapped request definition.
	 */
	public HttpAPIDefinition getApiRequest ()
	{
		return apiRequest;
	}

	private static JsonNode getBodyAsJson(HttpAPIDefinition request) throws McpTransportException
	{
		String body = getBody(request);
		if (StringUtil.isEmpty(body))
		{
			throw new McpTransportException(McpTransportErrorCode.MISSING_ENVELOPE);
		}

		JsonNode parsedBody;
		try
		{
			parsedBody = JacksonLibrary.MAPPER.readTree(body);
		}
		catch (IOException unparseable)
		{
			throw new McpTransportException(McpTransportErrorCode.MISSING_ENVELOPE);
		}

		// Example: a body of [1,2] or "ping" parses as JSON but is not an object, and is refused
		// just like an unreadable one.
		if (parsedBody == null || !parsedBody.isObject())
		{
			throw new McpTransportException(McpTransportErrorCode.MISSING_ENVELOPE);
		}

		return parsedBody;
	}

	private static String getBody(HttpAPIDefinition request) throws McpTransportException
	{
		Object body;
		try
		{
			body = request.getRequestBody();
		}
		catch (IOException unreadable)
		{
			throw new McpTransportException(McpTransportErrorCode.MISSING_ENVELOPE);
		}

		if (body instanceof String)
		{
			return (String) body;
		}

		if (body instanceof byte[])
		{
			return new String((byte[]) body, charsetOf(request));
		}

		if (body instanceof InputStream)
		{
			return StreamUtil.convertInputStreamAsString((InputStream) body, charsetOf(request));
		}

		// Only String, byte[] and InputStream bodies are decoded; any other type, including none,
		// returns null.
		return null;
	}

	private static Charset charsetOf(HttpAPIDefinition request)
	{
		String encoding = request.getCharacterEncoding();
		if (!StringUtil.isEmpty(encoding))
		{
			/* an unrecognised encoding degrades to UTF-8 rather than failing the request */
			try
			{
				// Charset.forName signals an illegal or unsupported name with unchecked
				// exceptions, which is why RuntimeException is caught.
				return Charset.forName(encoding);
			}
			catch (RuntimeException unsupported)
			{
				/* fall through to the default */
			}
		}
		// Also used when the request declares no encoding at all.
		return StandardCharsets.UTF_8;
	}

}
