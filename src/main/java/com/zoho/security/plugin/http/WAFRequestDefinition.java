/*
 * The agent's view of a screened servlet request, shared by the javax and Jakarta request wrappers:
 * every HttpAPIDefinition member the servlet API does not already have is answered from the
 * request's WAFRequestState. A wrapper implements getWAFRequestState and itself overrides the
 * members that its HttpServletRequestWrapper superclass also has (remote address, method,
 * parameters, body streams), since a superclass method wins over an interface default.
 */
package com.zoho.security.plugin.http;

import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.auth.Token;
import com.zoho.security.api.auth.WAFPrincipal;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.type.UploadedFileItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Each default goes through getWAFRequestState() on every call, so a setter and a later getter
 * agree only while the implementation returns one state object for the whole request. The Parsed*
 * getters return the same data as their plain counterparts, and the add-validated methods keep
 * names only, dropping the values they are given.
 */
public interface WAFRequestDefinition extends HttpAPIDefinition {

	/**
	 * Must keep returning the same WAFRequestState for the request; otherwise a setAppAPI followed
	 * by getAppAPI would read a different object.
	 */
	WAFRequestState getWAFRequestState();

	@Override
	default String getPath() {
		// Fixed when the state was constructed, so configuration read later in the request does
		// not change it.
		return getWAFRequestState().getPath();
	}

	@Override
	default String getURL() {
		return getWAFRequestState().getURL();
	}

	@Override
	default String getURI() {
		return getWAFRequestState().getURI();
	}

	@Override
	default void setMethod(String method) {
		// Changes only what getMethod reports from now on, and isWriteAPI follows it; the
		// container's own method is left as it was.
		getWAFRequestState().setMethod(method);
	}

	@Override
	default String getReferer() {
		return getWAFRequestState().getReferer();
	}

	@Override
	default long getContentLengthFromHeader() {
		return getWAFRequestState().getContentLengthFromHeader();
	}

	@Override
	default boolean isMultiPartRequest() {
		return getWAFRequestState().isMultiPartRequest();
	}

	@Override
	default boolean isWriteAPI() {
		// Every method other than GET and HEAD counts as a write, OPTIONS included, and a null
		// method also counts as a write.
		return getWAFRequestState().isWriteAPI();
	}

	// --- Headers and cookies ---

	@Override
	default Map<String, String[]> getHeaderMap() {
		// Built on first call and cached unmodifiable, keyed ignoring case, so get("content-type")
		// finds Content-Type.
		return getWAFRequestState().getHeaderMap();
	}

	@Override
	default Map<String, String[]> getParsedHeaderMap() {
		return getHeaderMap();
	}

	@Override
	default Map<String, String> getAllCookies() {
		// A repeated cookie name keeps its first value, so "a=1; a=2" yields a=1.
		return getWAFRequestState().getAllCookies();
	}

	@Override
	default String getCookie(String name) {
		return getWAFRequestState().getCookie(name);
	}

	@Override
	default Map<String, String> getParsedCookies() {
		return getAllCookies();
	}

	// --- Parameters ---

	@Override
	default Map<String, String[]> getQueryParameterMap() {
		// Parsed as UTF-8 from the raw query string on first call and cached; pairs with empty
		// names or broken escapes are dropped.
		return getWAFRequestState().getQueryParameterMap();
	}

	@Override
	default Map<String, String[]> getParsedQueryParameterMap() {
		return getQueryParameterMap();
	}

	@Override
	default String[] getQueryParameterValues(String paramName) {
		return getWAFRequestState().getQueryParameterValues(paramName);
	}

	@Override
	default String getQueryParameter(String paramName) {
		return getWAFRequestState().getQueryParameter(paramName);
	}

	@Override
	default String getParsedQueryString() {
		return getQueryString();
	}

	@Override
	default Map<String, String[]> getBodyParameterMap() {
		// Container parameters minus one occurrence of each query value: with ?a=1 and a body
		// a=1&a=2, the container's [1,1,2] becomes [1,2].
		return getWAFRequestState().getBodyParameterMap();
	}

	@Override
	default Map<String, String[]> getParsedBodyParameterMap() {
		return getBodyParameterMap();
	}

	@Override
	default String[] getBodyParameterValues(String paramName) {
		return getWAFRequestState().getBodyParameterValues(paramName);
	}

	@Override
	default String getBodyParameter(String paramName) {
		return getWAFRequestState().getBodyParameter(paramName);
	}

	@Override
	default void addParsedBodyParam(String paramName, String paramValue) {
		// Appends to both the body map and the parameter map the application sees, so agent checks
		// and getParameterMap agree on the new value.
		getWAFRequestState().addParsedBodyParam(paramName, paramValue);
	}

	@Override
	default Map<String, String[]> getParsedParameterMap() {
		return getParameterMap();
	}

	@Override
	default Map<String, String[]> getPathParameterMap() {
		return getWAFRequestState().getPathParameterMap();
	}

	@Override
	default Object getRequestBody() throws IOException {
		// The first call reads and keeps the body, so later calls return the same text; an
		// IOException can come only from that first stream read.
		return getWAFRequestState().getRequestBody();
	}

	// --- Uploaded files ---

	@Override
	default Map<String, List<UploadedFileItem>> getParsedUploadedFiles() {
		return getWAFRequestState().getParsedUploadedFiles();
	}

	@Override
	default void addParsedUploadedFile(String paramName, UploadedFileItem fileItem) {
		getWAFRequestState().addParsedUploadedFile(paramName, fileItem);
	}

	@Override
	default void addValidatedUploadedFile(String paramName, UploadedFileItem fileItem) {
		getWAFRequestState().addValidatedUploadedFile(paramName, fileItem);
	}

	// --- What the checks recorded ---

	@Override
	default void addValidatedHeader(String name, String value) {
		// Only the name is recorded, matched ignoring case, so isValidatedHeader("X-A") is true
		// after adding "x-a"; the value is discarded.
		getWAFRequestState().addValidatedHeader(name);
	}

	@Override
	default boolean isValidatedHeader(String header) {
		return getWAFRequestState().isValidatedHeader(header);
	}

	@Override
	default void addValidatedCookie(String name, String value) {
		getWAFRequestState().addValidatedCookie(name);
	}

	@Override
	default boolean isValidatedCookie(String cookie) {
		return getWAFRequestState().isValidatedCookie(cookie);
	}

	@Override
	default void addValidatedQueryParam(String paramName, String paramValue) {
		// Query, body and general parameter names are recorded case-sensitively, so "Id" and "id"
		// stay distinct.
		getWAFRequestState().addValidatedQueryParam(paramName);
	}

	@Override
	default boolean isQueryParamValidated(String key) {
		return getWAFRequestState().isQueryParamValidated(key);
	}

	@Override
	default void addValidatedBodyParam(String paramName, String paramValue) {
		getWAFRequestState().addValidatedBodyParam(paramName);
	}

	@Override
	default boolean isBodyParamValidated(String key) {
		return getWAFRequestState().isBodyParamValidated(key);
	}

	@Override
	default void addValidatedParam(String paramName, String paramValue) {
		getWAFRequestState().addValidatedParam(paramName);
	}

	// --- API, authentication and request identity ---

	@Override
	default WAFAppAPI getAppAPI() {
		return getWAFRequestState().getAppAPI();
	}

	@Override
	default void setAppAPI(WAFAppAPI appApi) {
		getWAFRequestState().setAppAPI(appApi);
	}

	@Override
	default WAFPrincipal getRemoteUserPrincipal() {
		// Null until the agent resolves a user, and while null isUserAuthorized falls back to the
		// container.
		return getWAFRequestState().getRemoteUserPrincipal();
	}

	default void setRemoteUserPrincipal(WAFPrincipal principal) {
		getWAFRequestState().setRemoteUserPrincipal(principal);
	}

	@Override
	default Token getAuthenticatedToken() {
		return getWAFRequestState().getAuthenticatedToken();
	}

	default void setAuthenticatedToken(Token authenticatedToken) {
		getWAFRequestState().setAuthenticatedToken(authenticatedToken);
	}

	@Override
	default boolean isWebHttpAPI() {
		// True only for a SessionToken; before authentication the token is null and the answer is
		// false.
		return getWAFRequestState().isWebHttpAPI();
	}

	@Override
	default boolean isUserAuthorized(String roleName) {
		// A null role is never authorized, and a principal that is not a UserPrincipal also gives
		// false, since the container's isUserInRole is asked only when no principal is set.
		return getWAFRequestState().isUserAuthorized(roleName);
	}

	@Override
	default void setHIPVerified(boolean isHIPVerified) {
		getWAFRequestState().setHIPVerified(isHIPVerified);
	}

	@Override
	default boolean isHIPVerified() {
		return getWAFRequestState().isHIPVerified();
	}

	@Override
	default void setTraceId(String traceId) {
		getWAFRequestState().setTraceId(traceId);
	}

	default String getTraceId() {
		return getWAFRequestState().getTraceId();
	}

	@Override
	default void setClientId(String clientId) {
		getWAFRequestState().setClientId(clientId);
	}

	default String getClientId() {
		return getWAFRequestState().getClientId();
	}
}
