/*
 * Presents an MCP tool-call response to servlet code: the application forwarded to for a tool call
 * writes into this wrapper, and status, headers, content type, errors, the writer and the byte
 * stream all go to the HttpAPIMcpToolCallResponse, which turns them into the tool result. Members
 * not overridden (encoding, locale, cookies...) still reach the wrapped client response.
 */
package com.zoho.security.plugin.servlet;

import com.zoho.security.apisecurity.mcp.HttpAPIMcpToolCallResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpAPIServletResponseWrapper extends HttpServletResponseWrapper {

	private final HttpAPIMcpToolCallResponse toolCallResponse;
	private ServletOutputStream outputStream;

	public HttpAPIServletResponseWrapper(HttpServletResponse response, HttpAPIMcpToolCallResponse toolCallResponse) {
		super(response);
		this.toolCallResponse = toolCallResponse;
	}

	@Override
	public void setStatus(int status) {
		toolCallResponse.setStatus(status);
	}

	@Override
	public int getStatus() {
		return toolCallResponse.getStatus();
	}

	@Override
	public void sendError(int status) throws IOException {
		toolCallResponse.sendError(status, null);
	}

	@Override
	public void sendError(int status, String message) throws IOException {
		toolCallResponse.sendError(status, message);
	}

	@Override
	public void setContentType(String contentType) {
		toolCallResponse.setContentType(contentType);
	}

	@Override
	public String getContentType() {
		return toolCallResponse.getContentType();
	}

	@Override
	public void setHeader(String name, String value) {
		toolCallResponse.setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		toolCallResponse.addHeader(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		toolCallResponse.setHeader(name, String.valueOf(value));
	}

	@Override
	public void addIntHeader(String name, int value) {
		toolCallResponse.addHeader(name, String.valueOf(value));
	}

	@Override
	public void setContentLength(int length) {
		toolCallResponse.setContentLength(length);
	}

	@Override
	public void setContentLengthLong(long length) {
		toolCallResponse.setContentLength(length);
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		return toolCallResponse.getWriter();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			outputStream = new ToolCallOutputStream(toolCallResponse.getOutputStream());
		}
		return outputStream;
	}

	@Override
	public void flushBuffer() throws IOException {
		toolCallResponse.flushBuffer();
	}

	@Override
	public void resetBuffer() {
		toolCallResponse.resetBuffer();
	}

	/**
	 * Only the body can be reset; the response's status and headers stay.
	 */
	@Override
	public void reset() {
		toolCallResponse.resetBuffer();
	}

	/**
	 * Nothing reaches the client before the tool result is closed, so the response is never
	 * committed for the application.
	 */
	@Override
	public boolean isCommitted() {
		return false;
	}

	private static final class ToolCallOutputStream extends ServletOutputStream {

		private final OutputStream target;

		ToolCallOutputStream(OutputStream target) {
			this.target = target;
		}

		@Override
		public void write(int b) throws IOException {
			target.write(b);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			target.write(bytes, offset, length);
		}

		@Override
		public void flush() throws IOException {
			target.flush();
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setWriteListener(WriteListener writeListener) {
			try {
				writeListener.onWritePossible();
			} catch (IOException e) {
				writeListener.onError(e);
			}
		}
	}
}
