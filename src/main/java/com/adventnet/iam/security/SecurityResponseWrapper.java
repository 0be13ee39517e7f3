/*
 * The response side of a screened request. The request wrapper keeps it under the attribute named
 * by this class. A request carried in a gRPC message has no servlet response of its own; it gets a
 * detached one that only keeps the headers set on it.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityResponseWrapper extends HttpServletResponseWrapper {

	public SecurityResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/** @return a wrapper over a response that is never sent: headers are kept, output is discarded */
	static SecurityResponseWrapper detached() {
		java.util.Map<String, java.util.List<String>> headers = new java.util.LinkedHashMap<>();
		int[] status = { HttpServletResponse.SC_OK };
		HttpServletResponse response = (HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "setHeader":
						headers.put((String) args[0], new java.util.ArrayList<>(java.util.Collections.singletonList(String.valueOf(args[1]))));
						return null;
					case "addHeader":
						headers.computeIfAbsent((String) args[0], k -> new java.util.ArrayList<>()).add(String.valueOf(args[1]));
						return null;
					case "getHeader":
						java.util.List<String> values = headers.get(args[0]);
						return values == null || values.isEmpty() ? null : values.get(0);
					case "getHeaders":
						return headers.getOrDefault(args[0], java.util.Collections.emptyList());
					case "getHeaderNames":
						return new java.util.ArrayList<>(headers.keySet());
					case "containsHeader":
						return headers.containsKey(args[0]);
					case "setStatus":
					case "sendError":
						status[0] = (Integer) args[0];
						return null;
					case "getStatus":
						return status[0];
					case "toString":
						return "detached response " + headers;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "getOutputStream":
						return new javax.servlet.ServletOutputStream() {
							public void write(int b) {
							}

							public boolean isReady() {
								return true;
							}

							public void setWriteListener(javax.servlet.WriteListener listener) {
							}
						};
					case "getWriter":
						return new java.io.PrintWriter(java.io.Writer.nullWriter());
					default:
						Class<?> type = method.getReturnType();
						return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
					}
				});
		return new SecurityResponseWrapper(response);
	}

	/**
	 * Sets the response headers the URL's rules declare. The response header rules are part of the
	 * HTTP pipeline that is not written yet, so there is nothing to set.
	 */
	public void setDynamicHeaders(SecurityRequestWrapper request, Object responseHeaderRules, SecurityFilterProperties sfp, boolean afterResponse) {
	}
}
