/*
 * Tracks one HTTP API request through the agent: the decisions of the checks (inherited), the
 * configured API the request matched (null when none did) and the start time. When the transaction
 * completes, apiTransactionCompleted freezes all this into the HttpAPIAccess that stats and sample
 * records read; before that, getTrackedHttpAPIAccess gives the state so far.
 */
package com.zoho.security.agent.http;

import com.zoho.security.api.http.HttpAPIAccess;
import com.zoho.security.api.http.WAFAppHttpAPI;
import com.zoho.security.api.type.HttpAPIDefinition;

public class HttpAPIAccessTracker extends HttpAccessTracker {

	private final HttpAPIDefinition apiDefinition;
	private final long startTime;
	private volatile WAFAppHttpAPI httpAPIRule;
	private volatile HttpAPIAccess completedAccess;
	private final java.util.List<com.adventnet.iam.security.WAFNGHttpAPIFileUpload> fileUploads = new java.util.concurrent.CopyOnWriteArrayList<>();

	public HttpAPIAccessTracker(HttpAPIDefinition apiDefinition) {
		this.apiDefinition = apiDefinition;
		this.startTime = System.currentTimeMillis();
	}

	public WAFAppHttpAPI getHttpAPIRule() {
		return httpAPIRule;
	}

	public void setHttpAPIRule(WAFAppHttpAPI httpAPIRule) {
		this.httpAPIRule = httpAPIRule;
	}

	/** Records a file uploaded in the request. */
	public void trackFileUpload(com.adventnet.iam.security.WAFNGHttpAPIFileUpload fileUpload) {
		fileUploads.add(fileUpload);
	}

	/** @return the file uploads recorded so far, in arrival order */
	public java.util.List<com.adventnet.iam.security.WAFNGHttpAPIFileUpload> getTrackedFileUploads() {
		return java.util.Collections.unmodifiableList(fileUploads);
	}

	/**
	 * Freezes the access; a second call keeps the first record.
	 */
	public void apiTransactionCompleted() {
		if (completedAccess == null) {
			completedAccess = snapshot();
		}
	}

	public HttpAPIAccess getTrackedHttpAPIAccess() {
		HttpAPIAccess completed = completedAccess;
		return completed != null ? completed : snapshot();
	}

	private HttpAPIAccess snapshot() {
		return new HttpAPIAccess(httpAPIRule, apiDefinition.getPath(), apiDefinition.getMethod(), getStatus(), getAttacks(), startTime, System.currentTimeMillis());
	}
}
