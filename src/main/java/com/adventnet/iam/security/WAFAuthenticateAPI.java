/*
 * The request and response an authentication policy is evaluated on.
 */
package com.adventnet.iam.security;

public class WAFAuthenticateAPI {

	private final SecurityRequestWrapper request;
	private final SecurityResponseWrapper response;

	public WAFAuthenticateAPI(SecurityRequestWrapper request, SecurityResponseWrapper response) {
		this.request = request;
		this.response = response;
	}

	public SecurityRequestWrapper getRequest() {
		return request;
	}

	public SecurityResponseWrapper getResponse() {
		return response;
	}
}
