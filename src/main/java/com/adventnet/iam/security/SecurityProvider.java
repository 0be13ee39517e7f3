/*
 * Hooks through which an application adapts the security filter. The security property
 * security.provider names a subclass (public no-argument constructor); without one this default is
 * used. By default a request is authorized once it passed validation and authentication, and no
 * carried HTTP request can be built from a gRPC field: the field fails with
 * HTTP_REQUEST_WRAPPER_NOT_PROVIDED, so such a call is never passed unchecked.
 */
package com.adventnet.iam.security;

public class SecurityProvider {

	/** Property naming the SecurityProvider subclass of the application. */
	public static final String PROPERTY = "security.provider";

	/**
	 * Builds the servlet view of an HTTP request carried in a gRPC field value.
	 *
	 * @throws IAMSecurityException HTTP_REQUEST_WRAPPER_NOT_PROVIDED unless a subclass builds one
	 */
	public APIRequestWrapper getHttpAPIRequestWrapperInstance(Object grpcFieldValue) {
		throw new IAMSecurityException("HTTP_REQUEST_WRAPPER_NOT_PROVIDED");
	}

	/**
	 * Application authorization of a validated and authenticated request; throw an
	 * IAMSecurityException to reject it.
	 */
	public void authorize(SecurityRequestWrapper request, SecurityResponseWrapper response, ActionRule actionRule) {
	}

	/**
	 * @return the largest multipart request body in KB; 0 or less means no limit beyond the
	 *         per-file limits and the URL's file-upload-max-size (the default).
	 */
	public long getMaxMultiPartRequestSize(SecurityRequestWrapper request, ActionRule actionRule) {
		return -1;
	}

	/** @return a per-request file size limit in KB overriding the upload rule's, or -1 for the rule's own */
	public long getMaximumUploadSize(SecurityRequestWrapper request, ActionRule actionRule) {
		return -1;
	}

	/** @return the upload rule to apply instead of the configured one (when overriding is enabled); by default the configured one */
	public UploadFileRule getUpdatedFileRule(SecurityRequestWrapper request, UploadFileRule configuredRule) {
		return configuredRule;
	}

	/** @return an upload rule for a field the URL does not configure, or null to reject the file */
	public UploadFileRule getDynamicFileRule(SecurityRequestWrapper request, ActionRule actionRule, UploadedFileItem fileItem) {
		return null;
	}

	/**
	 * @return the addresses of the proxies in front of the application, whose X-Forwarded-For
	 *         header names the client; by default none, so the peer address is the client
	 */
	public java.util.List<String> getProxyIPList() {
		return java.util.Collections.emptyList();
	}
}
