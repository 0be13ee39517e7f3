/*
 * Serves the HTTP side of an MCP server over the APIs held in an APISecurityCache. The public
 * handle entry point checks the transport (POST, a JSON content type, an Accept that admits JSON),
 * parses the JSON-RPC envelope and passes it to the inherited handle(McpRequest, McpResponse).
 * Which tools, resources and prompts a caller gets is always decided by the configuration's
 * MCPSecurityProvider. Listing and calling share allowedTools, so they agree. A tool call becomes
 * a servlet request wrapper over the incoming request and is forwarded through the container's
 * RequestDispatcher, and what the application writes is captured as the tool result. Every failure
 * in a public entry point ends in handleError, which answers it as an HTTP error, a JSON-RPC error
 * or an error tool result.
 */
package com.zoho.security.apisecurity.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.apisecurity.APISecurityCache;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.apisecurity.mcp.util.MCPUtil;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.mcp.McpHandler;
import com.zoho.security.mcp.McpRequest;
import com.zoho.security.mcp.McpResponse;
import com.zoho.security.mcp.config.McpToolConfigSchema;
import com.zoho.security.mcp.error.McpException;
import com.zoho.security.mcp.error.McpProtocolException;
import com.zoho.security.mcp.error.McpToolCallErrorCode;
import com.zoho.security.mcp.error.McpToolCallException;
import com.zoho.security.mcp.error.McpTransportErrorCode;
import com.zoho.security.mcp.error.McpTransportException;
import com.zoho.security.mcp.error.McpWriteException;
import com.zoho.security.mcp.spec.McpPrompt;
import com.zoho.security.mcp.spec.McpResource;
import com.zoho.security.mcp.spec.ToolCallResult;
import com.zoho.security.mcp.spec.ToolListResult;
import com.zoho.security.plugin.servlet.HttpAPIServletRequestWrapper;
import com.zoho.security.plugin.servlet.HttpAPIServletResponseWrapper;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.error.ErrorCode;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP-transport {@link McpHandler}: answers MCP requests for the cached definition, and serves the tool-list and definition views.
 *
 */
public final class HttpAPIMcpHandler extends McpHandler
{

	private static final Logger LOGGER = Logger.getLogger(HttpAPIMcpHandler.class.getName());

	/**
	 * The request {@code attribute} carrying the {@link HttpAPIMcpTool} a tool call is forwarded under.
	 */
	public static final String TOOL_ATTRIBUTE = "com.zoho.security.mcp.tool";

	/**
	 * Supplies the tools, the prebuilt tool list, the page size, the consumer index and the
	 * configuration holding the security provider; it is queried afresh on every request rather
	 * than copied, so each reply reflects what the cache returns at that moment.
	 */
	private final APISecurityCache cache;

	/**
	 * Creates a handler that answers from the given cached definition.
	 *
	 * @param cache the definition the tools and relationships come from.
	 */
	public HttpAPIMcpHandler(APISecurityCache cache)
	{
		this.cache = cache;
	}

	/**
	 * Pages the tools this caller may see. allowedTools only ever returns a subset of the offered
	 * set, so equal sizes mean the provider allowed everything, and then the cache's prebuilt list
	 * is used instead of rendering each tool again.
	 */
	@Override
	protected void handleToolList (McpRequest request, McpResponse response) throws McpException
	{
		int pageSize = cache.getMcpToolsPageSize();
		String cursor = cursorOf(request);

		Set<HttpAPIMcpTool> offered = cache.getMcpTools();
		Set<HttpAPIMcpTool> allowed = allowedTools(offered);

		// Example: with 12 tools offered, 12 allowed takes the cached path, while 9 allowed
		// rebuilds a list of those 9 in offered order.
		if (allowed.size() == offered.size())
		{
			ToolListResult toolList = cache.getToolList();
			// Example: with pageSize 50, 30 tools and no cursor, the whole list fits and the
			// prebuilt result is written as is; a cursor, or 60 tools, falls through to paging.
			if ((cursor == null || cursor.isEmpty()) && toolList.size() <= pageSize)
			{
				/* Everything offered is advertised and the list fits one page — the precomputed list can be reused wholesale. */
				response.writeToolList(request.getId(), cache.getToolListResult());
				return;
			}

			// The decoded cursor is the index the page starts at, checked against the list size,
			// and toJson(start, pageSize) renders that one page.
			int start = MCPUtil.decodeCursor(request.getId(), cursor, toolList.size());
			response.writeResult(request.getId(), toolList.toJson(start, pageSize));
			return;
		}

		// Only part of the offered set is allowed, so a list is rendered for this caller alone and
		// paged the same way; the cached list would show refused tools.
		ToolListResult toolList = toolList(offered, allowed);
		int start = MCPUtil.decodeCursor(request.getId(), cursor, toolList.size());
		response.writeResult(request.getId(), toolList.toJson(start, pageSize));
	}

	@Override
	protected List<McpResource> getResources ()
	{
		// The provider's list is filtered again on every call, so it may change between requests,
		// and invalid or repeated entries are dropped each time.
		return providedResources();
	}

	@Override
	protected List<McpPrompt> getPrompts ()
	{
		return providedPrompts();
	}

	@Override
	protected Optional<Reader> readResource (McpResource resource) throws IOException
	{
		return cache.getConfiguration().getMcpSecurityProvider().readResource(resource);
	}

	@Override
	protected Optional<Reader> getPrompt (McpPrompt prompt) throws IOException
	{
		return cache.getConfiguration().getMcpSecurityProvider().getPrompt(prompt);
	}

	/**
	 * Dispatches one HTTP exchange whose body is the JSON-RPC message on the wire, after checking its method, content type and accept header.
	 *
	 * @param request the HTTP request ({@code POST}, JSON).
	 * @param httpResponse the HTTP response to write to.
	 */
	public void handle(HttpAPIDefinition request, HttpResponseDefinition httpResponse)
	{
		// The wrapper is made before the try so that handleError can answer through it whatever
		// fails below, including the method and header checks.
		HttpAPIMcpResponse response = new HttpAPIMcpResponse(httpResponse);
		try
		{
			// The body is not read until the method, Content-Type and Accept have all passed, so a
			// refused request costs no parsing.
			if (!HttpMethod.POST.name().equalsIgnoreCase(request.getMethod()))
			{
				throw new McpTransportException(McpTransportErrorCode.METHOD_NOT_ALLOWED);
			}

			if (!isJsonContentType(request.getHeader("content-type")))
			{
				throw new McpTransportException(McpTransportErrorCode.UNSUPPORTED_MEDIA_TYPE);
			}

			/* Only JSON can be answered: a POST that accepts nothing of ours is refused here, not with a JSON-RPC error later. */
			if (!acceptsJson(request.getHeader("Accept")))
			{
				throw new McpTransportException(McpTransportErrorCode.JSON_NOT_ACCEPTED);
			}

			// Constructing HttpAPIMcpRequest reads and parses the body; a missing or non-object
			// body throws McpTransportException, which lands in the catch like the checks above.
			handle(new HttpAPIMcpRequest(request), response);
		}
		catch (Throwable failure)
		{
			// Catching Throwable turns even errors raised during dispatch into a reply here rather
			// than letting them reach the container.
			handleError(failure, response);
		}
	}

	/**
	 * Maps a failure — a rejected transport, a malformed message, a failed tool call, or anything unexpected — onto the reply it demands, and keeps a
	 * write failure from escaping.
	 */
	private static void handleError(Throwable failure, HttpAPIMcpResponse response)
	{
		try
		{
			// A write failure is only logged: the response itself is what failed, so writing
			// another reply into it would fail the same way.
			if (failure instanceof McpWriteException)
			{
				LOGGER.log(Level.WARNING, "MCP reply could not be written; abandoning the request", failure);
			}
			else if (failure instanceof McpTransportException)
			{
				// Transport refusals become plain HTTP errors whose status comes from the error
				// code; such a request may have no JSON-RPC id to answer under, for example when
				// the body was not a JSON object.
				ErrorCode code = ((McpTransportException) failure).getErrorCode();
				LOGGER.log(Level.FINE, "MCP request refused: {0}", code.getLocalizedMessage());
				response.writeHttpError(code.getStatusCode(), failure.getMessage());
			}
			else if (failure instanceof McpProtocolException)
			{
				// A protocol error, such as an unknown or refused tool, goes back as a JSON-RPC
				// error under the id it carries.
				McpProtocolException wrongMessage = (McpProtocolException) failure;
				response.writeError(wrongMessage.getId(), wrongMessage.getJsonRpcError());
			}
			else if (failure instanceof McpToolCallException)
			{
				// A failed tool call is answered as an ordinary JSON-RPC result holding an error
				// tool result, so the client sees the failure as the tool's output rather than as
				// a protocol error.
				McpToolCallException refusedCall = (McpToolCallException) failure;
				response.writeResult(refusedCall.getId(), ToolCallResult.error(refusedCall.getMessage()).toJson());
			}
			else
			{
				// Anything else is logged in full but answered only with the generic
				// INTERNAL_ERROR message, so the failure's own detail is not written to the
				// caller.
				LOGGER.log(Level.SEVERE, "MCP request failed unexpectedly", failure);
				response.writeHttpError(McpTransportErrorCode.INTERNAL_ERROR.getStatusCode(), McpTransportErrorCode.INTERNAL_ERROR.getMessage());
			}
		}
		catch (McpException unanswerable)
		{
			// A failure while reporting is logged and not rethrown, so the public entry points
			// return instead of propagating it.
			LOGGER.log(Level.WARNING, "MCP failure could not be reported to the caller", unanswerable);
		}
	}

	/**
	 * Writes the tool list outside a JSON-RPC exchange: the tools this caller may see, unpaged.
	 *
	 * @param request the HTTP request; {@code GET} (or {@code HEAD}).
	 * @param httpResponse the HTTP response to write the view to.
	 */
	public void handleToolListView(HttpAPIDefinition request, HttpResponseDefinition httpResponse)
	{
		HttpAPIMcpResponse response = new HttpAPIMcpResponse(httpResponse);
		try
		{
			// HEAD and GET are compared case-insensitively; any other method gets
			// METHOD_NOT_ALLOWED with a hint naming GET.
			boolean head = HttpMethod.HEAD.name().equalsIgnoreCase(request.getMethod());
			if (!head && !HttpMethod.GET.name().equalsIgnoreCase(request.getMethod()))
			{
				throw new McpTransportException(McpTransportErrorCode.METHOD_NOT_ALLOWED, "GET the tool list");
			}

			if (head)
			{
				/* The client can learn whether the endpoint exists and what it serves without paying for the whole list. */
				response.writeToolListView(null);
				return;
			}

			// Unlike tools/list, this view is unpaged and takes no cursor: it is the cached
			// serialised list when everything is allowed, and otherwise the filtered list rendered
			// whole.
			Set<HttpAPIMcpTool> offered = cache.getMcpTools();
			Set<HttpAPIMcpTool> allowed = allowedTools(offered);
			response.writeToolListView(allowed.size() == offered.size() ? cache.getToolListResult() : toolList(offered, allowed).toJson().toString());
		}
		catch (Throwable failure)
		{
			handleError(failure, response);
		}
	}

	/**
	 * Writes the MCP tool definition for the cache's consumer; a {@code HEAD} gets the status and headers only.
	 *
	 * @param request the HTTP request; {@code GET} (or {@code HEAD}).
	 * @param httpResponse the HTTP response to write the definition to.
	 */
	public void handleDefinitionView(HttpAPIDefinition request, HttpResponseDefinition httpResponse)
	{
		HttpAPIMcpResponse response = new HttpAPIMcpResponse(httpResponse);
		try
		{
			boolean head = HttpMethod.HEAD.name().equalsIgnoreCase(request.getMethod());
			if (!head && !HttpMethod.GET.name().equalsIgnoreCase(request.getMethod()))
			{
				throw new McpTransportException(McpTransportErrorCode.METHOD_NOT_ALLOWED, "GET the MCP definition");
			}

			if (head)
			{
				response.writeDefinitionView(null);
				return;
			}

			// The definition comes straight from the configuration for the cache's consumer index;
			// the security provider is not consulted for this view.
			ObjectNode root = cache.getConfiguration().getMcpToolDefinition(cache.getConsumerIndex());
			response.writeDefinitionView(root.toString());
		}
		catch (Throwable failure)
		{
			handleError(failure, response);
		}
	}

	@Override
	protected void handleToolCall (McpRequest request, McpResponse response) throws McpException
	{
		String toolName = request.getToolName();
		// The name is resolved against the configuration; an unknown name becomes a protocol error
		// answered under the request id.
		HttpAPIMcpTool tool = cache.getConfiguration().getMcpTool(toolName);
		if (tool == null)
		{
			throw McpProtocolException.unknownTool(request.getId(), toolName);
		}

		// The cast assumes the request was built by handle from the HTTP definition; it gives
		// access to the original request, which the call is forwarded from.
		HttpAPIMcpRequest incoming = (HttpAPIMcpRequest) request;

		/* List/call consistency: a tool the provider would not list must not be callable either. */
		if (allowedTools(Collections.singleton(tool)).isEmpty())
		{
			// Reached when the provider, asked about this one tool alone, returns nothing or only
			// other tools, which allowedTools filters out; with the default provider this never
			// happens.
			LOGGER.log(Level.FINE, "MCP tools/call {0} refused by {1}", new Object[] { toolName, cache.getConfiguration().getMcpSecurityProvider().getClass().getName() });
			throw McpProtocolException.toolNotAllowed(request.getId(), toolName);
		}

		HttpAPIMcpToolCallRequest toolCallRequest;
		try
		{
			/* marks the current transaction as an MCP request before the call is built */
			ZSecTransaction.current().setMCPRequest();
			toolCallRequest = new HttpAPIMcpToolCallRequest(incoming.getApiRequest(), tool, request.getArguments());
		}
		catch (McpToolCallException invalidCall)
		{
			// Problems found while building the call from the arguments surface without an id;
			// withId attaches this request's id so handleError can reply to it.
			throw invalidCall.withId(request.getId());
		}

		LOGGER.log(Level.FINE, "MCP tools/toolCallRequest {0} from {1} -> {2} {3}", new Object[] { toolName, incoming.getApiRequest().getRemoteAddr(), toolCallRequest.getMethod(), toolCallRequest.getURI() });

		// The response cast relies on handle having created an HttpAPIMcpResponse.
		transport(request.getId(), incoming.getApiRequest(), toolCallRequest, (HttpAPIMcpResponse) response);
	}

	/**
	 * Delivers the call inside the same servlet container by forwarding a wrapped request to the
	 * operation's URI and capturing what the application writes as the tool result. Only a servlet
	 * request and response pair can be forwarded; anything else is refused with
	 * UNDELIVERABLE_CALL, which handleError reports as an error tool result.
	 */
	private void transport(JsonNode id, HttpAPIDefinition incoming, HttpAPIMcpToolCallRequest toolCallRequest, HttpAPIMcpResponse response) throws McpException
	{
		HttpResponseDefinition httpResponse = response.getResponseDefinition();
		if ((incoming instanceof HttpServletRequest) && (httpResponse instanceof HttpServletResponse))
		{
			HttpAPIServletRequestWrapper servletRequest = servletRequest(id, incoming, toolCallRequest);

			HttpAPIMcpTool called = toolCallRequest.getTool();
			// The capturing response gets the id to reply under, the tool's relationship advisor,
			// the consumer index and whether the tool declares an output schema; the servlet
			// response wrapper routes the application's output into it.
			HttpAPIMcpToolCallResponse result = new HttpAPIMcpToolCallResponse(httpResponse, id, called.getRelationshipAdvisor(), cache.getConsumerIndex(), called.getOutputSchema() != null);
			HttpAPIServletResponseWrapper servletResponse = new HttpAPIServletResponseWrapper((HttpServletResponse) httpResponse, result);

			RequestDispatcher dispatcher = servletRequest.getRequestDispatcher(toolCallRequest.getURI());
			if (dispatcher == null)
			{
				/* the URI does not resolve in this application, so the call is answered as blocked */
				LOGGER.log(Level.SEVERE, "MCP tool {0}: the container returned no RequestDispatcher for {1}", new Object[] { toolCallRequest.getTool().getName(), toolCallRequest.getURI() });
				close(result, "This tool's operation is not reachable in this application.");
				return;
			}

			// Set on the wrapped request before forwarding, so the forwarded application can read
			// under TOOL_ATTRIBUTE which tool the call came from.
			servletRequest.setAttribute(TOOL_ATTRIBUTE, called);
			try
			{
				dispatcher.forward(servletRequest, servletResponse);
			}
			catch (ServletException | IOException failed)
			{
				// A servlet or I/O failure during forwarding still ends the result, as blocked
				// with the exception's message, instead of propagating; only a failure to close
				// the result escapes, as McpWriteException.
				LOGGER.log(Level.WARNING, String.format("MCP tool %s failed in the application", toolCallRequest.getTool().getName()), failed);
				close(result, "The tool's operation failed: " + failed.getMessage());
				return;
			}
			// Every path that created the result closes it: success completes it normally, and the
			// two failure paths above complete it as blocked.
			close(result, null);
			return;
		}

		LOGGER.log(Level.SEVERE, "MCP: the dispatcher transport was given a non-servlet request/response pair");
		throw new McpToolCallException(id, McpToolCallErrorCode.UNDELIVERABLE_CALL, "This tool toolCallRequest cannot be delivered: the server is not running on a servlet container.", null);
	}

	/**
	 * Builds the wrapper that presents the tool call as a servlet request over the incoming one;
	 * its constructor can fail with IOException, which becomes a tool-call error under this id.
	 */
	private static HttpAPIServletRequestWrapper servletRequest(JsonNode id, HttpAPIDefinition incoming, HttpAPIMcpToolCallRequest call) throws McpToolCallException
	{
		try
		{
			return new HttpAPIServletRequestWrapper((HttpServletRequest) incoming, call);
		}
		catch (IOException unreadable)
		{
			/* a generic message rather than the I/O exception's detail */
			throw new McpToolCallException(id, McpToolCallErrorCode.UNDELIVERABLE_CALL, "This tool call could not be presented to the application.", unreadable);
		}
	}

	/**
	 * Finishes the captured tool result: a null reason completes it normally, and any other reason
	 * completes it as blocked with that text. An IOException becomes McpWriteException, which
	 * handleError only logs because the response can no longer be written.
	 */
	private static void close(HttpAPIMcpToolCallResponse result, String blockedReason) throws McpWriteException
	{
		try
		{
			if (blockedReason == null)
			{
				result.complete();
			}
			else
			{
				result.completeBlocked(blockedReason);
			}
		}
		catch (IOException broken)
		{
			throw new McpWriteException(McpTransportErrorCode.RESPONSE_WRITE_FAILED, "MCP tool result could not be closed", broken);
		}
	}

	/**
	 * The tools this caller may see and call, asked of the installed provider. Tools the provider allows but that were not offered are ignored; a
	 * provider that returns nothing allows none.
	 */
	private Set<HttpAPIMcpTool> allowedTools(Set<HttpAPIMcpTool> offered)
	{
		MCPSecurityProvider provider = cache.getConfiguration().getMcpSecurityProvider();
		Set<HttpAPIMcpTool> allowed = provider.getAllowedTools(offered);
		if ((allowed == null) || allowed.isEmpty())
		{
			return Collections.emptySet();
		}

		// When the provider returned only offered tools, its own set is returned unchanged and no
		// filtering copy is made.
		if (offered.containsAll(allowed))
		{
			return allowed;
		}

		// Example: offered {a, b, c} and provider answer {b, x}; b is kept, x is logged and
		// dropped, giving {b} in the provider's iteration order.
		Set<HttpAPIMcpTool> usable = new LinkedHashSet<>();
		for (HttpAPIMcpTool tool : allowed)
		{
			if (offered.contains(tool))
			{
				usable.add(tool);
			}
			else
			{
				LOGGER.log(Level.WARNING, "MCP security provider {0} allowed tool {1}, which was not offered; ignored", new Object[] { provider.getClass().getName(), tool.getName() });
			}
		}
		return usable;
	}

	/**
	 * The {@link McpResource}s the installed provider advertises, without entries whose URI is invalid or repeats an earlier one.
	 */
	private List<McpResource> providedResources ()
	{
		MCPSecurityProvider provider = cache.getConfiguration().getMcpSecurityProvider();
		List<McpResource> provided = provider.getResources();
		if ((provided == null) || provided.isEmpty())
		{
			return Collections.emptyList();
		}

		List<McpResource> usable = new ArrayList<>(provided.size());
		Set<String> uris = new HashSet<>();
		for (McpResource resource : provided)
		{
			try
			{
				// Validation comes before the duplicate check, so an invalid entry never reserves
				// its URI, and a later valid entry with the same URI is still offered.
				McpToolConfigSchema.RESOURCE_URI.validate(resource.getUri());
			}
			catch (ConfigValidationException unreadable)
			{
				/* a URI `resources/read` could not carry never resolves, so it is not offered */
				LOGGER.log(Level.WARNING, "MCP security provider {0} offered resource {1}, which is not a URI resources/read can carry; ignored: {2}", new Object[] { provider.getClass().getName(), resource.getUri(), unreadable.getMessage() });
				continue;
			}

			// Set.add returns false for a URI already seen, so the first valid entry wins; for
			// example, two resources with URI A offer only the first.
			if (!uris.add(resource.getUri()))
			{
				LOGGER.log(Level.WARNING, "MCP security provider {0} offered resource {1} twice; the later one is ignored", new Object[] { provider.getClass().getName(), resource.getUri() });
				continue;
			}

			usable.add(resource);
		}
		return usable;
	}

	/**
	 * The {@link McpPrompt}s the installed provider advertises, without entries whose name is invalid or repeats an earlier one.
	 */
	private List<McpPrompt> providedPrompts ()
	{
		MCPSecurityProvider provider = cache.getConfiguration().getMcpSecurityProvider();
		List<McpPrompt> provided = provider.getPrompts();
		if ((provided == null) || provided.isEmpty())
		{
			return Collections.emptyList();
		}

		List<McpPrompt> usable = new ArrayList<>(provided.size());
		Set<String> names = new HashSet<>();
		for (McpPrompt prompt : provided)
		{
			try
			{
				McpToolConfigSchema.PROMPT_NAME.validate(prompt.getName());
			}
			catch (ConfigValidationException unreadable)
			{
				/* a name `prompts/get` could not carry never resolves, so it is not offered */
				LOGGER.log(Level.WARNING, "MCP security provider {0} offered prompt {1}, whose name prompts/get cannot carry; ignored: {2}", new Object[] { provider.getClass().getName(), prompt.getName(), unreadable.getMessage() });
				continue;
			}

			// Same rule as for resources, keyed on the name: the first valid prompt with a given
			// name is kept, and later ones are logged and skipped.
			if (!names.add(prompt.getName()))
			{
				LOGGER.log(Level.WARNING, "MCP security provider {0} offered prompt {1} twice; the later one is ignored", new Object[] { provider.getClass().getName(), prompt.getName() });
				continue;
			}

			usable.add(prompt);
		}
		return usable;
	}

	/**
	 * Builds the allowed-tool list in the order of the offered tools.
	 */
	private static ToolListResult toolList(Set<HttpAPIMcpTool> offered, Set<HttpAPIMcpTool> allowed)
	{
		// Iterating over offered rather than allowed keeps the offered set's order whatever order
		// the provider returned; for example, offered [a, b, c] with allowed {c, a} renders [a,
		// c].
		List<ObjectNode> rendered = new ArrayList<>(allowed.size());
		for (HttpAPIMcpTool tool : offered)
		{
			if (allowed.contains(tool))
			{
				rendered.add(tool.toJson());
			}
		}
		return ToolListResult.of(rendered);
	}

	/**
	 * Whether the {@code Content-Type} names JSON: {@code application/json} or any type with a {@code +json} suffix; parameters such as
	 * {@code charset} are ignored.
	 */
	static boolean isJsonContentType (String contentType)
	{
		if (StringUtil.isEmpty(contentType))
		{
			return false;
		}

		// Example: "Application/JSON; charset=utf-8" is cut to "Application/JSON", lower-cased to
		// application/json and matches; "application/problem+json" matches by its suffix;
		// "text/json" does not.
		int end = contentType.indexOf(';');
		// Locale.ROOT keeps the lower-casing independent of the server's default locale.
		String mediaType = (end < 0 ? contentType : contentType.substring(0, end)).trim().toLowerCase(Locale.ROOT);
		return "application/json".equals(mediaType) || mediaType.endsWith("+json");
	}

	/**
	 * Whether the {@code Accept} header lets a JSON body be sent: an absent header does, and otherwise a range of {@code application/json},
	 * {@code application/*} or {@code *}{@code /*} that is not rejected with {@code q=0}.
	 */
	static boolean acceptsJson (String accept)
	{
		if (StringUtil.isEmpty(accept))
		{
			return true;
		}

		boolean acceptable = false;
		for (String range : accept.split(","))
		{
			String[] parts = range.split(";");
			String mediaType = parts[0].trim().toLowerCase(Locale.ROOT);
			// Example: "text/html, application/json;q=0.8" is accepted; "text/html" alone, or
			// "application/json;q=0", is not, and handle then refuses with JSON_NOT_ACCEPTED.
			if (("application/json".equals(mediaType) || "application/*".equals(mediaType) || "*/*".equals(mediaType)) && !isRejected(parts))
			{
				acceptable = true;
			}
		}

		return acceptable;
	}

	/**
	 * Whether an {@code Accept} range carries a {@code q} of zero; a malformed {@code q} does not reject.
	 */
	private static boolean isRejected (String[] rangeParts)
	{
		for (int i = 1; i < rangeParts.length; i++)
		{
			// Spaces are stripped, so "q = 0" reads as q=0; only the first q parameter decides,
			// because the loop returns on it.
			String parameter = rangeParts[i].trim().replace(" ", "").toLowerCase(Locale.ROOT);
			if (parameter.startsWith("q="))
			{
				try
				{
					// Any spelling of zero rejects: "q=0", "q=0.0" and "q=0.000" all parse to 0.0,
					// while "q=0.001" does not; a value that fails to parse, such as "q=abc",
					// leaves the range acceptable.
					return Double.parseDouble(parameter.substring(2)) == 0.0;
				}
				catch (NumberFormatException malformed)
				{
					return false;
				}
			}
		}
		return false;
	}

}
