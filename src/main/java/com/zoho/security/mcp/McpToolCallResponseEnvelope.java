/*
 * Builds tools/call replies in two forms: streamed into a Writer piece by piece, or rendered whole
 * as a String. Streaming needs this call order: writeOpening, then the caller writes the text
 * content already escaped as a JSON string, then writeClosing exactly once. The streamed text sits
 * inside an open JSON string, so nothing can be added to it. The hint therefore goes into a
 * separate block. The whole form suffixes the hint to the result's first text block.
 */
package com.zoho.security.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.mcp.spec.ToolCallResult;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.Writer;

/**
 * Byte-prefixable constructions for streamed {@code tools/call} replies: the opening emits
 * the same JSON-RPC envelope bytes as {@link McpResponse#writeToolList(JsonNode, String)},
 * and {@link #whole(JsonNode, ToolCallResult, String)} builds the full reply in one go.
 *
 * <p>In the streamed form the hint rides as a second content block, so the streamed value
 * is not altered; the whole form suffixes the hint to the first {@code text} block.
 *
 */
public final class McpToolCallResponseEnvelope {

	static final String TEXT_TYPE = "text";

	/**
	 * After the envelope this reads ,"result":{"content":[{"type":"text","text":" and ends inside
	 * an open string.
	 */
	private static final String OPEN_RESULT =
			"," + q("result") + ":{" + q("content") + ":[{" + q("type") + ":" + q(TEXT_TYPE)
			+ "," + q(TEXT_TYPE) + ":\"";

	private final Writer sink;
	private final JsonNode id;

	public McpToolCallResponseEnvelope(Writer sink, JsonNode id) {
		this.sink = sink;
		this.id = id;
	}

	/**
	 * Writes the envelope opening for this id, and leaves the sink inside the open string
	 * of a single {@code text} content block.
	 */
	public void writeOpening() throws IOException {

		// The id uses the same null-or-missing rule as McpResponse, so both paths emit identical
		// bytes.
		ObjectNode opening = JacksonLibrary.MAPPER.createObjectNode();
		opening.put("jsonrpc", "2.0");
		opening.set("id", id == null || id.isMissingNode() ? NullNode.getInstance() : id);
		String json = JacksonLibrary.MAPPER.writeValueAsString(opening);
		// everything but the closing brace, so the result field can follow
		sink.write(json, 0, json.length() - 1);
		sink.write(OPEN_RESULT);
	}

	/**
	 * Closes the string, adds the hint as a second content block and the flags, then the
	 * envelope.
	 */
	public void writeClosing(boolean isError, String hint, JsonNode structured) throws IOException {

		// This closes the streamed string and then the first content block.
		sink.write("\"}");
		// A null or empty hint adds no second block, so the content array keeps one element.
		if (hint != null && !hint.isEmpty()) {
			sink.write(',');
			sink.write(JacksonLibrary.MAPPER.writeValueAsString(textBlock(hint)));
		}
		sink.write(']');
		// The flag is written as a bare JSON true or false literal.
		writeField("isError", String.valueOf(isError));
		if (structured != null) {
			writeField("structuredContent", JacksonLibrary.MAPPER.writeValueAsString(structured));
		}
		// These close the result object and then the envelope. The flush pushes the whole reply to
		// the sink.
		sink.write("}}");
		sink.flush();
	}

	/**
	 * The whole reply for a buffered result, with the hint suffixed to the first
	 * {@code text} block.
	 */
	public static String whole(JsonNode id, ToolCallResult result, String hint) throws IOException {

		// An absent hint leaves the result untouched. Otherwise the result is rendered through
		// withFirstTextSuffixed and then McpResponse.result.
		ToolCallResult rendered = hint == null || hint.isEmpty() ? result : result.withFirstTextSuffixed(hint);
		return JacksonLibrary.MAPPER.writeValueAsString(McpResponse.result(id, rendered.toJson()));
	}

	static ObjectNode textBlock(String text) {

		ObjectNode block = JacksonLibrary.MAPPER.createObjectNode();
		block.put("type", TEXT_TYPE);
		block.put("text", text);
		return block;
	}

	private void writeField(String name, String json) throws IOException {

		sink.write(',');
		sink.write(q(name));
		sink.write(':');
		sink.write(json);
	}

	private static String q(String v) {
		return '"' + v + '"';
	}
}
