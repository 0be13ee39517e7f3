/*
 * The request JakartaWAFFilter screens and passes down the chain: the Jakarta twin of
 * plugin.servlet.WAFRequestWrapper. A jakarta.servlet request wrapper that is also the agent's
 * HttpAPIDefinition, with a response (WAFResponseWrapper) that is both a servlet response and the
 * agent's HttpResponseDefinition. What the agent sees (path, remote address, query and body
 * parameters, the kept body, what the checks recorded) lives in a WAFRequestState shared with the
 * javax wrapper; see there for the rules. Here the members the servlet API also has are answered
 * from it, so the application sees the agent's remote address, method and parameters, and reads
 * the body the agent has already read.
 */
package com.zoho.security.plugin.jakarta.servlet;

import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.plugin.http.WAFRequestDefinition;
import com.zoho.security.plugin.http.WAFRequestState;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class JakartaWAFRequestWrapper extends HttpServletRequestWrapper implements WAFRequestDefinition {

	private final WAFRequestState state;
	private final WAFResponseWrapper response;

	public JakartaWAFRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
		super(request);
		this.state = new WAFRequestState(new ContainerRequest(request));
		this.response = new WAFResponseWrapper(response);
	}

	@Override
	public WAFRequestState getWAFRequestState() {
		return state;
	}

	@Override
	public String getRemoteAddr() {
		return state.getRemoteAddr();
	}

	@Override
	public String getMethod() {
		return state.getMethod();
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return state.getParameterMap();
	}

	@Override
	public String getParameter(String name) {
		return state.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		return state.getParameterValues(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(state.getParameterMap().keySet());
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		byte[] body = state.getBodyForApplication();
		return body != null ? new CachedBodyInputStream(body) : super.getInputStream();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		byte[] body = state.getBodyForApplication();
		return body != null ? new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), state.getBodyCharset())) : super.getReader();
	}

	@Override
	public WAFResponseWrapper getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + state + "]";
	}

	/**
	 * The container's request as it arrived, as WAFRequestState reads it.
	 */
	private static final class ContainerRequest extends HttpServletRequestWrapper implements WAFRequestState.ContainerRequest {

		ContainerRequest(HttpServletRequest request) {
			super(request);
		}

		@Override
		public List<Map.Entry<String, String>> getCookieList() {
			List<Map.Entry<String, String>> cookies = new ArrayList<>();
			Cookie[] requestCookies = getCookies();
			if (requestCookies != null) {
				for (Cookie cookie : requestCookies) {
					cookies.add(new AbstractMap.SimpleImmutableEntry<>(cookie.getName(), cookie.getValue()));
				}
			}
			return cookies;
		}
	}

	/**
	 * The kept body as the application's input stream (the Jakarta counterpart of
	 * plugin.servlet.CachedBodyServletInputStream): always ready, and a read listener is told at
	 * once that data is available and then that all of it has been read.
	 */
	private static final class CachedBodyInputStream extends ServletInputStream {

		private final ByteArrayInputStream body;

		CachedBodyInputStream(byte[] body) {
			this.body = new ByteArrayInputStream(body);
		}

		@Override
		public int read() {
			return body.read();
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			return body.read(buffer, offset, length);
		}

		@Override
		public boolean isFinished() {
			return body.available() == 0;
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setReadListener(ReadListener readListener) {
			try {
				if (!isFinished()) {
					readListener.onDataAvailable();
				}
				readListener.onAllDataRead();
			} catch (IOException e) {
				readListener.onError(e);
			}
		}
	}

	/**
	 * The response of a screened request, passed down the chain in place of the container's and
	 * written by the agent when it answers an agent URL itself.
	 */
	public static class WAFResponseWrapper extends HttpServletResponseWrapper implements HttpResponseDefinition {

		public WAFResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		@Override
		public String getHeaderValue(String name) {
			return getHeader(name);
		}
	}
}
