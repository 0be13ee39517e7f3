/*
 * Identifies one HTTP API by its path, method and an action parameter name and value, and serves
 * as a value key: equality, hashing and the string form all use these four fields. The constructor
 * rejects a null or empty path or method. It replaces a missing action name or value with
 * DEFAULT_ACTION_PARAM and parses the path once into segments stored alongside it. The
 * declared-getters turn the placeholder back into null for callers that need to know whether an
 * action parameter was really configured.
 */
package com.zoho.security.apisecurity.http;

import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;

import java.util.List;
import java.util.Objects;

/**
 * Compiled key for an HTTP API, made of its path, method and action parameter name and value.
 *
 * <p>When no action parameter name or value is given, an internal placeholder is stored instead.</p>
 */
public final class HttpAPIKey {

    /**
     * Internal placeholder used when no business action parameter is configured.
     */
    public static final String DEFAULT_ACTION_PARAM = "__Z_WAF_ACTION_PARAM__";

    private final String path;
    private final String method;
    private final String actionParamName;
    private final String actionParamValue;
    private final List<HttpAPIPathSegment> pathSegments;

    public HttpAPIKey(String path, String method, String actionParamName, String actionParamValue) throws APISecConfigInitializationException {
        if (path == null || path.isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE, "HttpAPIKey path must not be null or empty");
        }
        if (method == null || method.isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE, "HttpAPIKey method must not be null or empty");
        }
        this.path = path;
        this.method = method;
        // Using the placeholder keeps both action fields non-null, so equals can call equals on
        // them directly, and it makes null and empty inputs produce the same key.
        this.actionParamName = (actionParamName == null || actionParamName.isEmpty()) ? DEFAULT_ACTION_PARAM : actionParamName;
        this.actionParamValue = (actionParamValue == null || actionParamValue.isEmpty()) ? DEFAULT_ACTION_PARAM : actionParamValue;
        // The segments are derived from the path and left out of equals and hashCode, so two keys
        // with the same path compare equal whatever this list holds.
        this.pathSegments = HttpAPIPathSegment.parse(path);
    }

    public String getPath() {
        return path;
    }

    public List<HttpAPIPathSegment> getPathSegments() {
        return pathSegments;
    }

    public String getMethod() {
        return method;
    }

    public String getActionParamName() {
        return actionParamName;
    }

    public String getActionParamValue() {
        return actionParamValue;
    }

    /**
     * Returns null whenever the stored name is the placeholder, so a caller that passed
     * DEFAULT_ACTION_PARAM itself also gets null here.
     */
    public String getDeclaredActionParamName() {
        return DEFAULT_ACTION_PARAM.equals(actionParamName) ? null : actionParamName;
    }

    public String getDeclaredActionParamValue() {
        return DEFAULT_ACTION_PARAM.equals(actionParamValue) ? null : actionParamValue;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HttpAPIKey)) return false;
        HttpAPIKey that = (HttpAPIKey) other;
        return path.equals(that.path)
                && method.equals(that.method)
                && actionParamName.equals(that.actionParamName)
                && actionParamValue.equals(that.actionParamValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, method, actionParamName, actionParamValue);
    }

    @Override
    public String toString() {
        return method + ":" + path + ":" + actionParamName + ":" + actionParamValue;
    }
}
