/*
 * Turns a handled request into one reply on the transport, in whichever of several shapes the
 * reply takes. Subclasses supply only the raw transport operations: write for a finished JSON
 * string, openStream for a streamed sink, plus accepted and writeHttpError. The final methods here
 * build the JSON-RPC envelope and pass it to those operations. The static builders result, error
 * and resultText share one envelope shape, so other classes can render the same bytes.
 * Serialization failures always surface as McpWriteException with RESPONSE_WRITE_FAILED.
 */
package com.zoho.security.mcp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.mcp.error.McpException;
import com.zoho.security.mcp.error.McpTransportErrorCode;
import com.zoho.security.mcp.error.McpWriteException;
import com.zoho.security.mcp.spec.JsonRpcError;
import com.zoho.security.util.function.CheckedConsumer;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.Writer;

/**
 * The endpoint's one way back to the host: a JSON-RPC {@link #writeResult result},
 * a JSON-RPC {@link #writeError error}, a pre-rendered tool-list result, a streamed
 * result, an HTTP-level {@link #writeHttpError rejection}, or an
 * {@link #accepted() accepted} notification.
 *
 */
public abstract class McpResponse {

	/**
	 * The id and result are wrapped into an envelope tree, serialized to text, and handed to the
	 * subclass's write in one call.
	 */
	public final void writeResult(JsonNode id, JsonNode result) throws McpException {
		write(serialize(result(id, result)));
	}

	public final void writeError(JsonNode id, JsonRpcError error) throws McpException {
		write(serialize(error(id, error)));
	}

	/**
	 * Writes a JSON-RPC result envelope whose `result` is the given, already rendered
	 * text. The envelope itself is always rendered by this class. For {@code tools/list}.
	 */
	public final void writeToolList(JsonNode id, String renderedResult) throws McpException {
		// The id is serialized on its own and the rendered result is spliced in unchanged. The
		// result text must therefore already be valid JSON, because nothing here parses or checks
		// it.
		write(resultText(serialize(idOrNull(id)), renderedResult));
	}

	/**
	 * Streams a JSON-RPC result envelope whose `result` is written by the {@code result}
	 * consumer straight into the transport&#39;s sink, through one generator. The sink is
	 * left open when the generator is done.
	 */
	public final void writeStreamedResult(JsonNode id, CheckedConsumer<JsonGenerator, IOException> result)
			throws McpException {

		// The sink belongs to the transport, so this method only borrows it. The generator is
		// closed at the end of the try, but the sink itself is never closed here.
		Writer sink = openStream();
		try (JsonGenerator json = JacksonLibrary.MAPPER.getFactory().createGenerator(sink)) {
			// Closing the generator must not close the transport's sink, so the sink stays open
			// for the subclass.
			json.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
			// If the consumer fails midway, closing the generator does not auto-complete the open
			// objects, so a cut-short reply is not dressed up as a complete one.
			json.disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT);
			json.writeStartObject();
			json.writeStringField("jsonrpc", "2.0");
			json.writeFieldName("id");
			json.writeTree(idOrNull(id));
			json.writeFieldName("result");
			// The consumer must write exactly one JSON value. The next line closes the envelope
			// object right after it.
			result.accept(json);
			json.writeEndObject();
		} catch (IOException e) {
			throw new McpWriteException(
					McpTransportErrorCode.RESPONSE_WRITE_FAILED, "MCP streamed reply could not be written", e);
		}
	}

	/**
	 * Writes the given JSON reply to the transport.
	 */
	protected abstract void write(String json) throws McpException;

	/**
	 * Opens the transport&#39;s JSON reply sink for a streamed result.
	 */
	protected abstract Writer openStream() throws McpException;

	/**
	 * Acknowledges an accepted message that gets no JSON-RPC reply.
	 */
	public abstract void accepted() throws McpException;

	/**
	 * Rejects the request with the given HTTP status and message.
	 */
	public abstract void writeHttpError(int status, String message) throws McpException;

	/**
	 * Builds a JSON-RPC result envelope, pairing the id with the given result value.
	 */
	public static ObjectNode result(JsonNode id, JsonNode result) {

		ObjectNode envelope = envelope(id);
		// A null result becomes an empty object, so the reply always has a result field, for
		// example {"jsonrpc":"2.0","id":7,"result":{}}.
		envelope.set("result", result == null ? JacksonLibrary.MAPPER.createObjectNode() : result);
		return envelope;
	}

	/**
	 * Builds a JSON-RPC error envelope, pairing the id with the given error.
	 */
	public static ObjectNode error(JsonNode id, JsonRpcError error) {

		ObjectNode envelope = envelope(id);
		envelope.set("error", error.toJson());
		return envelope;
	}

	/**
	 * A JSON-RPC result envelope as text, the value already rendered.
	 */
	public static String resultText(String idJson, String resultJson) {

		// With idJson "7" and resultJson {"tools":[]}, this yields
		// {"jsonrpc":"2.0","id":7,"result":{"tools":[]}}.
		return "{" + q("jsonrpc") + ":" + q("2.0") + "," + q("id") + ":" + idJson
				+ "," + q("result") + ":" + resultJson + "}";
	}

	private static ObjectNode envelope(JsonNode id) {

		ObjectNode envelope = JacksonLibrary.MAPPER.createObjectNode();
		envelope.put("jsonrpc", "2.0");
		envelope.set("id", idOrNull(id));
		return envelope;
	}

	/**
	 * The JSON-RPC `id`, or a JSON null when there is none.
	 */
	private static JsonNode idOrNull(JsonNode id) {

		// Both a Java null and a missing node render as JSON null, so the id field is always
		// present.
		return id == null || id.isMissingNode() ? NullNode.getInstance() : id;
	}

	private static String q(String v) {

		// No escaping is added, so only fixed literal keys are passed here.
		return '"' + v + '"';
	}

	protected static String serialize(JsonNode json) throws McpWriteException {

		try {
			return JacksonLibrary.MAPPER.writeValueAsString(json);
		} catch (IOException e) {
			throw new McpWriteException(
					McpTransportErrorCode.RESPONSE_WRITE_FAILED, "MCP reply could not be serialized", e);
		}
	}
}
