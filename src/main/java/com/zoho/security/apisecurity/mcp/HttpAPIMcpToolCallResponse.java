/*
 * Turns an operation's HTTP response into an MCP tool-call result, written to the client as JSON,
 * with the operation's body as the result's text. The first write checks the media type. Text,
 * JSON or no type at all opens a streamed envelope on the client writer; any other type marks the
 * response refused, and its body is dropped. Bytes from getOutputStream are decoded as UTF-8, and
 * characters from getWriter are passed on directly. Both meet in writeEscaped, which JSON-escapes
 * them into the sink and keeps a capped copy. The result stays open until the caller ends it with
 * complete or completeBlocked.
 */
package com.zoho.security.apisecurity.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.api.http.HttpAPIResponse;
import com.zoho.security.apisecurity.http.relationship.APIRelationshipConsumerIndex;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.mcp.McpToolCallResponseEnvelope;
import com.zoho.security.mcp.spec.ToolCallResult;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The response an operation writes into when it executes as an MCP tool. The operation's body is
 * streamed into the tool result as it is produced.
 * <p>
 *
 * The body is never buffered whole. Where the response is text or JSON, the bytes pass through a JSON
 * escaper straight into the result's {@code text} field. A copy of the body is kept up to a fixed cap
 * and drives the output relationships and the structured content. A response outside the text and JSON
 * families, which cannot be a tool result, is refused.
 * <p>
 *
 * {@code Content-Type} and {@code Content-Length} are captured here; every other header is passed to
 * the client. An error sent through {@link #sendError} is folded into the tool result.
 */
public final class HttpAPIMcpToolCallResponse extends HttpAPIResponse {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIMcpToolCallResponse.class.getName());
	/**
	 * The client always receives STATUS_OK. The operation's own status only decides, by comparison
	 * with FIRST_ERROR_STATUS, whether the result is flagged as an error.
	 */
	private static final int STATUS_OK = 200;
	private static final int FIRST_ERROR_STATUS = 400;
	/**
	 * The copy of the produced body is kept up to this many characters; the tool's {@code text} is
	 * always the full body, streamed regardless of size.
	 */
	private static final int PRODUCED_BUFFER_CAP = 512 * 1024;

	/**
	 * The real response that the envelope is written to; every header this class does not own is
	 * forwarded to it unchanged.
	 */
	private final HttpResponseDefinition client;
	/**
	 * The request id handed to every envelope written, whether streamed or whole.
	 */
	private final JsonNode id;
	private final MCPToolRelationshipAdvisor advisor;
	private final APIRelationshipConsumerIndex consumers;
	/**
	 * When set, a successful body that parses to a JSON object is also attached as structured
	 * content.
	 */
	private final boolean declaresOutputSchema;

	/**
	 * Where the response is in its own lifecycle: nothing written yet, streaming the body, refused for
	 * its media type, or finished.
	 */
	private enum State { PENDING, STREAMING, REFUSED, CLOSED }

	/** Whether the produced values are extracted into the result. */
	private boolean extractProducedValues = true;

	/** Whether the body is captured at all. */
	private final boolean captureBody;
	/** The body, only when {@link #captureBody}. */
	private final StringBuilder bodyBuffer;
	/** Whether the capture was cut at {@link #PRODUCED_BUFFER_CAP}. */
	private boolean bodyOverflowed;

	/**
	 * Moves from PENDING to STREAMING on the first representable write, or to REFUSED; CLOSED is
	 * final, and every finishing method returns early once it is reached.
	 */
	private State state = State.PENDING;
	private String refusedMediaType;
	/**
	 * The sink and envelope are set together by ensureOpen and are used only after the state has
	 * become STREAMING.
	 */
	private Writer sink;
	private McpToolCallResponseEnvelope envelope;
	private OutputStream byteStream;
	private PrintWriter charWriter;
	/**
	 * The decoder is created on the first byte write. The carry holds the bytes of a character
	 * that a write call split; closeStreamed drains it.
	 */
	private CharsetDecoder decoder;
	private ByteBuffer carry;

	public HttpAPIMcpToolCallResponse(HttpResponseDefinition client, JsonNode id, MCPToolRelationshipAdvisor advisor,
			APIRelationshipConsumerIndex consumers, boolean declaresOutputSchema) {
		this.client = client;
		this.id = id;
		this.advisor = advisor;
		this.consumers = consumers;
		this.declaresOutputSchema = declaresOutputSchema;
		// The body is copied only when something reads it: parsedBody feeds output extraction and
		// structured content. With no OutputRelationship and no output schema, as with the
		// two-argument constructor, bodyBuffer stays null and nothing is copied.
		this.captureBody = advisor.declaresOutput() && extractProducedValues || declaresOutputSchema;
		this.bodyBuffer = captureBody ? new StringBuilder() : null;
	}

	/** A response with no declared output and no output schema. */
	public HttpAPIMcpToolCallResponse(HttpResponseDefinition client, JsonNode id) {
		// A null name and a null relationship list give an advisor with no relationships, so every
		// hint it returns here is null.
		this(client, id, new MCPToolRelationshipAdvisor(null, null), null, false);
	}

	// --- The operation's writes ---

	/**
	 * Captures the error status and, when nothing has been written yet, writes the error message as
	 * the body of the tool result.
	 */
	@Override
	public void sendError(int status, String message) throws IOException {
		// The status is recorded even when the body is already streaming, so complete still flags
		// the result as an error.
		this.setStatus(status);
		// With a null message the state stays PENDING, and complete later reports the status with
		// an empty body.
		if (state == State.PENDING && message != null) {
			// The error body is treated as JSON.
			setContentType("application/json");
			// The JSON type set above lets ensureOpen open the stream, so state becomes STREAMING
			// and complete closes it as an error.
			writeThrough(message);
		}
	}

	@Override
	public void setHeader(String name, String value) {
		if (!owns(name)) {
			client.setHeader(name, value);
			return;
		}
		captureOwnedHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		if (!owns(name)) {
			client.addHeader(name, value);
			return;
		}
		captureOwnedHeader(name, value);
	}

	/**
	 * Matched case-insensitively. Content-Length is taken but never forwarded, since
	 * captureOwnedHeader acts only on Content-Type.
	 */
	private static boolean owns(String name) {
		return "content-type".equalsIgnoreCase(name) || "content-length".equalsIgnoreCase(name);
	}

	private void captureOwnedHeader(String name, String value) {
		if ("content-type".equalsIgnoreCase(name)) {
			setContentType(value);
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Created once and reused, so successive byte writes share one decoder and carry.
		if (byteStream == null) {
			byteStream = new EscapingOutputStream();
		}
		return byteStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (charWriter == null) {
			charWriter = new PrintWriter(new EscapingWriter());
		}
		return charWriter;
	}

	@Override
	public void flushBuffer() throws IOException {
		// Before the stream is open there is nothing to flush, so this is a no-op while PENDING,
		// REFUSED or CLOSED.
		if (state == State.STREAMING && sink != null) {
			sink.flush();
		}
	}

	/**
	 * Resets the response only while nothing has been streamed; once the tool result has begun, the
	 * reset is ignored and logged.
	 */
	@Override
	public void resetBuffer() {
		// From REFUSED, a reset returns to PENDING, so a later write with a representable
		// Content-Type can still open the result.
		if (state != State.PENDING && state != State.REFUSED) {
			LOGGER.log(Level.WARNING,
					"MCP: the tool's operation reset its response after the tool result had begun; the reset is ignored");
			return;
		}
		this.state = State.PENDING;
		this.refusedMediaType = null;
	}

	// --- Finishing: called once the tool has produced its result --- //

	/**
	 * Concludes the result from whatever the operation wrote - normal completion or
	 * {@code sendError}. A body already streamed is closed out; a body refused for its media type is
	 * reported; one that was never written at all is reported.
	 */
	public void complete() throws IOException {
		switch (state) {
		case CLOSED: // The result has already been written.
			return;
		case STREAMING: // Already written through to the client; just close the envelope.
			// A status of 400 or more closes the streamed text as an error, with the onError hint
			// folded into it and no structured content.
			if (isOperationError()) {
				closeStreamed(true, advisor.onError(getStatus()), null);
			} else {
				completeStreamedSuccess();
			}
			break;
		case REFUSED: // A body of a media type no tool result can carry.
			// The refused body was never written or copied; the result carries only this message.
			writeWholeEnvelope(ToolCallResult.error(
							"The tool's operation answered with the media type '" + refusedMediaType
									+ "', which cannot be represented as a tool result. A tool must answer with text or JSON."),
					advisor.onError(getStatus()));
			break;
		default: // PENDING: nothing was written.
			// For example, sendError(404, null) ends here as "answered with HTTP 404 and an empty
			// body."
			if (isOperationError()) {
				writeWholeEnvelope(ToolCallResult.error("The tool's operation answered with HTTP " + getStatus()
						+ " and an empty body."), advisor.onError(getStatus()));
			} else {
				// A success with no body becomes an empty text result carrying the onEmptyBody
				// hint.
				writeWholeEnvelope(ToolCallResult.text(""), advisor.onEmptyBody());
			}
			break;
		}
	}

	/**
	 * Ends the tool as blocked with the given reason. When the body is already streaming, the reason
	 * is appended to it and the result is closed as an error; otherwise the result is an error carrying
	 * only the reason.
	 * 
	 * @throws IOException when writing the client response fails.
	 */
	public void completeBlocked(String reason) throws IOException {
		if (state == State.CLOSED) {
			return;
		}
		if (state == State.STREAMING) {
			// The reason is appended to the text already streamed.
			char[] appended = ("\n\n" + reason).toCharArray();
			writeEscaped(appended, 0, appended.length);
			closeStreamed(true, advisor.onBlocked(getStatus()), null);
			return;
		}
		// Nothing was written through; the reason is the whole result.
		state = State.PENDING;
		writeWholeEnvelope(ToolCallResult.error(reason), advisor.onBlocked(getStatus()));
	}

	private boolean isOperationError() {
		return getStatus() >= FIRST_ERROR_STATUS;
	}

	/**
	 * Writes one whole envelope for a body that never streamed.
	 */
	private void writeWholeEnvelope(ToolCallResult result, String hint) throws IOException {
		// Set before printing, so a second complete or completeBlocked returns without writing a
		// second envelope.
		this.state = State.CLOSED;
		openClient();
		client.getWriter().print(McpToolCallResponseEnvelope.whole(id, result, hint));
	}

	/**
	 * Emits a streamed body's closing part and moves the state to {@code CLOSED}. {@code error} is
	 * decided by the caller from the operation's status or a block, not by the body.
	 */
	private void closeStreamed(boolean error, String hint, JsonNode structuredContent) throws IOException {
		// Runs first so that bytes held from a split character reach the text before the closing
		// part; incomplete leftover bytes decode to replacement characters.
		flushCarry();
		// For an error, the hint folds into the body's own text.
		if (error && hint != null && !hint.isEmpty()) {
			char[] folded = ("\n\n" + hint).toCharArray();
			writeEscaped(folded, 0, folded.length);
			hint = null;
		}
		envelope.writeClosing(error, hint, structuredContent);
		state = State.CLOSED;
	}

	/**
	 * Closes a successful streamed result, attaching the relationship-derived hint.
	 */
	private void completeStreamedSuccess() throws IOException {
		final JsonNode body = parsedBody();
		closeStreamed(false, advisor.onSuccess(body, extractProducedValues, consumers), structuredContent(body));
	}

	/**
	 * The body as structured content when the tool declares an output schema and the body is a JSON
	 * object; otherwise none.
	 */
	private JsonNode structuredContent(JsonNode body) {
		// For example, a body of {"id":1} becomes structured content when a schema is declared,
		// while a body of [1,2] or plain text gives none.
		return declaresOutputSchema && body != null && body.isObject() ? body : null;
	}

	/**
	 * The captured body parsed into a value tree, or {@code null} when it was not captured, was cut at
	 * the cap, is empty, or is not JSON.
	 */
	private JsonNode parsedBody() {
		if (!captureBody) {
			return null;
		}
		// A copy cut at the cap is never parsed, so a body longer than 524288 characters yields no
		// extracted values and no structured content.
		if (bodyOverflowed || bodyBuffer == null || bodyBuffer.length() == 0) {
			return null;
		}
		try {
			JsonNode parsed = JacksonLibrary.MAPPER.readTree(bodyBuffer.toString());
			// A JSON null body counts as no body, so onSuccess with extraction on skips its output
			// sentences.
			return (parsed == null || parsed.isMissingNode() || parsed.isNull()) ? null : parsed;
		} catch (IOException nonJson) {
			return null;
		}
	}

	// --- Emission --- //

	/**
	 * Opens the streamed envelope on first write, or refuses the body when its media type cannot be
	 * represented. Returns whether the body may be written.
	 */
	private boolean ensureOpen() throws IOException {
		if (state == State.STREAMING) {
			return true;
		}
		if (state == State.REFUSED || state == State.CLOSED) {
			return false;
		}
		// Judged from the media type set at the first write.
		final String mediaType = baseMediaType(getContentType());
		// For example, "text/html" and "application/problem+json" open the stream, while
		// "application/pdf" is refused and its bytes are discarded on every later write.
		if (!isRepresentable(mediaType)) {
			this.state = State.REFUSED;
			this.refusedMediaType = mediaType;
			return false;
		}
		openClient();
		// The sink is taken from the client only after its status and content type have been set.
		this.sink = client.getWriter();
		this.envelope = new McpToolCallResponseEnvelope(this.sink, this.id);
		envelope.writeOpening();
		this.state = State.STREAMING;
		return true;
	}

	/**
	 * The tool's result is application/json with status 200, whatever the operation's body carried.
	 */
	private void openClient() {
		client.setStatus(STATUS_OK);
		client.setContentType("application/json; charset=UTF-8");
	}

	/**
	 * Text and JSON media types, or none at all, are representable; anything else is not.
	 */
	private static boolean isRepresentable(String mediaType) {
		// A response that never set a Content-Type is treated as text.
		if (mediaType == null || mediaType.isEmpty()) {
			return true;
		}
		return mediaType.startsWith("text/") || "application/json".equals(mediaType)
				|| mediaType.endsWith("+json");
	}

	/** The media type with any parameters stripped, lowercased. */
	private static String baseMediaType(String contentType) {
		if (contentType == null) {
			return null;
		}
		final int end = contentType.indexOf(';');
		// For example, "Application/JSON ; charset=UTF-8" becomes "application/json" before the
		// checks in isRepresentable.
		return StringUtil.toLowerCase((end < 0 ? contentType : contentType.substring(0, end)).trim());
	}

	// --- Escaping: the one path every body character crosses --- //

	/**
	 * Captures the characters up to the cap and writes them through a JSON string escaper (control
	 * characters below 0x20, {@code "} and {@code \}). The capture is capped; the write never is.
	 */
	private void writeEscaped(char[] chars, int offset, int length) throws IOException {
		// For example, with 10 characters of room and a 25-character write, 10 are appended and
		// bodyOverflowed is set. All 25 are still written to the sink below.
		if (captureBody && !bodyOverflowed) {
			final int room = PRODUCED_BUFFER_CAP - bodyBuffer.length();
			if (length <= room) {
				bodyBuffer.append(chars, offset, length);
			} else {
				if (room > 0) {
					bodyBuffer.append(chars, offset, room);
				}
				this.bodyOverflowed = true;
			}
		}
		int plainFrom = offset;
		final int end = offset + length;
		// Runs of plain characters are written in one call, and only escaped characters break
		// them. For example, a"b is written as a, then \", then b.
		for (int i = offset; i < end; i++) {
			final String escape = escapeFor(chars[i]);
			if (escape == null) {
				continue;
			}
			if (i > plainFrom) {
				sink.write(chars, plainFrom, i - plainFrom);
			}
			sink.write(escape);
			plainFrom = i + 1;
		}
		if (end > plainFrom) {
			sink.write(chars, plainFrom, end - plainFrom);
		}
	}

	private static String escapeFor(char c) {
		switch (c) {
		case '\\':
			return "\\\\";
		case '"':
			return "\\\"";
		case '\b':
			return "\\b";
		case '\f':
			return "\\f";
		case '\n':
			return "\\n";
		case '\r':
			return "\\r";
		case '\t':
			return "\\t";
		default:
			return c < 0x20 ? String.format("\\u%04x", (int) c) : null;
		}
	}

	/**
	 * Writes an already-built text (the {@code sendError} message) through the same escaper.
	 */
	private void writeThrough(String text) throws IOException {
		// A refused or closed response drops the text without error.
		if (!ensureOpen()) {
			return;
		}
		final char[] chars = text.toCharArray();
		writeEscaped(chars, 0, chars.length);
	}

	private void writeDecoded(byte[] bytes, int offset, int length) throws IOException {
		if (!ensureOpen()) {
			return;
		}
		if (decoder == null) {
			this.decoder = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}
		// A multi-byte character split across write calls is held and completed on the next.
		final ByteBuffer in;
		// Leftover bytes are placed ahead of the new ones. For example, if one write ends after
		// two of a character's three bytes, both are carried, and the next write completes the
		// character.
		if (carry != null && carry.hasRemaining()) {
			in = ByteBuffer.allocate(carry.remaining() + length);
			in.put(carry);
			in.put(bytes, offset, length);
			in.flip();
			this.carry = null;
		} else {
			in = ByteBuffer.wrap(bytes, offset, length);
		}
		// UTF-8 never decodes to more chars than bytes, and the carry holds at most a few bytes,
		// so length + 4 is enough room.
		final CharBuffer out = CharBuffer.allocate(length + 4);
		// With endOfInput false, an incomplete trailing sequence is left unread in the input
		// rather than replaced.
		decoder.decode(in, out, false);
		out.flip();
		if (out.hasRemaining()) {
			char[] chars = new char[out.remaining()];
			out.get(chars);
			writeEscaped(chars, 0, chars.length);
		}
		if (in.hasRemaining()) {
			this.carry = ByteBuffer.allocate(in.remaining());
			carry.put(in);
			carry.flip();
		}
	}

	private void flushCarry() throws IOException {
		if (decoder == null || carry == null || !carry.hasRemaining()) {
			return;
		}
		final CharBuffer out = CharBuffer.allocate(carry.remaining() + 4);
		// With endOfInput true, leftover bytes that never completed a character are decoded as
		// replacement characters.
		decoder.decode(carry, out, true);
		decoder.flush(out);
		out.flip();
		if (out.hasRemaining()) {
			char[] chars = new char[out.remaining()];
			out.get(chars);
			writeEscaped(chars, 0, chars.length);
		}
		this.carry = null;
	}

	private final class EscapingOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			// A single byte may be part of a multi-byte character; the carry joins it with the
			// bytes that follow.
			writeDecoded(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int offset, int length) throws IOException {
			writeDecoded(b, offset, length);
		}

		@Override
		public void flush() throws IOException {
			// Flushes the client sink only; a carried partial character stays until the result is
			// closed.
			flushBuffer();
		}
	}

	private final class EscapingWriter extends Writer {

		@Override
		public void write(char[] cbuf, int offset, int length) throws IOException {
			if (ensureOpen()) {
				writeEscaped(cbuf, offset, length);
			}
		}

		@Override
		public void flush() throws IOException {
			flushBuffer();
		}

		@Override
		public void close() throws IOException {
			// Closing the writer does not end the tool result; only complete or completeBlocked
			// writes the closing part.
			flush();
		}
	}
}
