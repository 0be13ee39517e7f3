/*
 * A sample of a request that reached a configured HTTP API, kept so the agent server can learn the
 * API's real inputs: the API name, request path, method and content type, and per request component
 * (BODY_PARAM, QUERY_PARAM, HEADER, PATH_PARAM) the names seen with their values.
 */
package com.zoho.security.agent.http.api.record;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SampleHttpAPIRequest {

	private final String name;
	private final String url;
	private final String method;
	private final String contentType;
	private final Map<String, Map<String, String[]>> componentData = new LinkedHashMap<>();

	public SampleHttpAPIRequest(String name, String url, String method, String contentType) {
		this.name = name;
		this.url = url;
		this.method = method;
		this.contentType = contentType;
	}

	/**
	 * Keeps a copy of the component's entries; a null map records the component as empty.
	 */
	public void initRequestComponetData(Map<String, String[]> data, String component) {
		Map<String, String[]> copy = new LinkedHashMap<>();
		if (data != null) {
			for (Map.Entry<String, String[]> entry : data.entrySet()) {
				copy.put(entry.getKey(), entry.getValue() == null ? new String[0] : entry.getValue().clone());
			}
		}
		componentData.put(component, copy);
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public String getContentType() {
		return contentType;
	}

	public Map<String, Map<String, String[]>> getComponentData() {
		return Collections.unmodifiableMap(componentData);
	}
}
