/*
 * What one API call reached beyond the application while it ran, noted on the request's
 * ZSecTransaction: the name of the API and the resources (outgoing URLs, files, statements)
 * recorded against it, in the order they were reached.
 */
package com.zoho.security.apiimpact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class APIImpact {

	private final String apiName;
	private final List<String> resources = new ArrayList<>();

	public APIImpact(String apiName) {
		this.apiName = apiName;
	}

	public String getApiName() {
		return apiName;
	}

	public synchronized void addResource(String resource) {
		resources.add(resource);
	}

	public synchronized List<String> getResources() {
		return Collections.unmodifiableList(new ArrayList<>(resources));
	}
}
