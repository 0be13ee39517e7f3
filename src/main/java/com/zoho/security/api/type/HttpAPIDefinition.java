/*
 * Extends the API package contract with the HTTP request view used during validation. Headers,
 * cookies, query and body parameters and uploaded files each have a parsed accessor, an
 * add-validated method and usually an is-validated check. Callers read the parsed input, record
 * each entry that passed its checks, and later ask whether a given key was accepted. The interface
 * also carries authentication state (principal, token, HIP flag) and trace and client ids, and it
 * reports HTTP as its protocol by default.
 */
package com.zoho.security.api.type;

import com.zoho.security.api.auth.Token;
import com.zoho.security.api.auth.WAFPrincipal;
import com.zoho.security.core.type.UploadedFileItem;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.util.error.GeneralException;

import java.util.List;
import java.util.Map;

/**
 * <code>HttpAPIDefinition</code> represents the definition of a sub package of
 * API's.
 */
public interface HttpAPIDefinition extends APIDefinition, HttpRequestDefinition {

	String getPath();

	/**
	 * Defaults to the empty string, so implementations that have no prefix need not override it.
	 */
	default String getPathPrefix() {
		return "";
	}

	WAFPrincipal getRemoteUserPrincipal();

	boolean isWebHttpAPI();

	boolean isMultiPartRequest();

	Token getAuthenticatedToken();

	boolean isWriteAPI();

	long getContentLengthFromHeader();

	void setHIPVerified(boolean isHIPVerified);

	boolean isHIPVerified();

	Map<String, String[]> getParsedHeaderMap();

	void addValidatedHeader(String name, String value);

	boolean isValidatedHeader(String header);

	Map<String, String> getParsedCookies();

	void addValidatedCookie(String name, String value);

	boolean isValidatedCookie(String cookie);

	void setMethod(String method);

	boolean isUserAuthorized(String userName);

	/**
	 * Does nothing by default; an implementation that holds per-request state can override it to
	 * release that state.
	 */
	default void clean() {
		// Do Nothing
	}

	@Override
	default PROTOCOL getAPIProtocol() {
		return PROTOCOL.HTTP;
	}

	Map<String, String[]> getParsedQueryParameterMap();

	void addValidatedQueryParam(String paramName, String paramValue);

	String[] getQueryParameterValues(String paramName);

	@Override
	String getQueryParameter(String paramName);

	void addParsedBodyParam(String paramName, String paramValue);

	Map<String, String[]> getParsedBodyParameterMap();

	String[] getBodyParameterValues(String paramName);

	@Override
	String getBodyParameter(String paramName);

	void addValidatedBodyParam(String paramName, String paramValue);

	Map<String, String[]> getParsedParameterMap();

	void addValidatedParam(String paramName, String paramValue);

	/**
	 * This is the only accessor declared to throw GeneralException, so callers must handle failure
	 * when they read uploaded files.
	 */
	Map<String, List<UploadedFileItem>> getParsedUploadedFiles() throws GeneralException;

	void addParsedUploadedFile(String paramName, UploadedFileItem fileItem);

	void addValidatedUploadedFile(String paramName, UploadedFileItem fileItem);

	void setTraceId(String traceId);

	void setClientId(String clientId);

	String getParsedQueryString();

	boolean isQueryParamValidated(String key);

	boolean isBodyParamValidated(String key);
}
