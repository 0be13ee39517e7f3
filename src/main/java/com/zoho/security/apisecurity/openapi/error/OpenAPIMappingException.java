/*
 * Exception raised when OpenAPI mapping fails, carrying an `OpenAPIMappingErrorCode` and,
 * optionally, the API path and component kind that failed. Both location parts are stored as
 * fields and also folded into the message text once, at construction, so `getMessage` returns the
 * combined form without rebuilding it.
 */
package com.zoho.security.apisecurity.openapi.error;

import com.zoho.security.agent.config.error.WAFConfigurationException;

/**
 * Unrecoverable failure raised while deriving an OpenAPI document from the
 * security service contract.
 *
 * @see OpenAPIMappingErrorCode
 */
public final class OpenAPIMappingException extends WAFConfigurationException {

    private static final long serialVersionUID = 1L;

    /**
     * The full message with the location suffix, built once so that `getMessage` is a plain field
     * read.
     */
    private final String detail;
    private final String apiPath;
    private final String componentKind;

    /**
     * Constructs an exception carrying the failing location, with no underlying
     * cause.
     *
     * @param code
     *            the structured error code
     * @param message
     *            the detail message
     * @param apiPath
     *            the failing API path, or {@code null}
     * @param componentKind
     *            the failing component's kind, or {@code null}
     */
    public OpenAPIMappingException(final OpenAPIMappingErrorCode code, final String message, final String apiPath,
            final String componentKind) {
        // Delegates with a `null` cause, so both constructors build the message the same way.
        this(code, message, apiPath, componentKind, null);
    }

    /**
     * Constructs an exception carrying the failing location.
     *
     * @param code
     *            the structured error code
     * @param message
     *            the detail message
     * @param apiPath
     *            the failing API path, or {@code null}
     * @param componentKind
     *            the failing component's kind, or {@code null}
     * @param cause
     *            the underlying cause, or {@code null}
     */
    public OpenAPIMappingException(final OpenAPIMappingErrorCode code, final String message, final String apiPath,
            final String componentKind, final Throwable cause) {
        // The superclass gets only the code and cause; the detail text is kept here and served by
        // the `getMessage` override.
        super(code, cause);
        this.detail = buildMessage(message, apiPath, componentKind);
        this.apiPath = apiPath;
        this.componentKind = componentKind;
    }

    /*
     * Appends "[kind @ path]" to the message, leaving out whichever part is null.
     */
    private static String buildMessage(final String message, final String apiPath, final String componentKind) {
        // With no location at all, the message is returned unchanged and gets no empty brackets.
        if (apiPath == null && componentKind == null) {
            return message;
        }

        final StringBuilder sb = new StringBuilder(message);
        sb.append(" [");

        // For example, message `bad ref` with kind `schema` and path `/orders` gives `bad ref
        // [schema @ /orders]`; with only the path it gives `bad ref [/orders]`, and with only the
        // kind `bad ref [schema]`.
        if (componentKind != null) {
            sb.append(componentKind);
        }
        if (apiPath != null) {
            if (componentKind != null) {
                sb.append(" @ ");
            }
            sb.append(apiPath);
        }

        sb.append("]");
        return sb.toString();
    }

    @Override
    public String getMessage() {
        // Overrides whatever the superclass would derive from the code, so callers see the detail
        // text and location.
        return this.detail;
    }

    /**
     * Returns the failing API path, or {@code null} if the failure is not tied
     * to a single route.
     *
     * @return the failing API path, or {@code null}
     */
    public String getApiPath() {
        return apiPath;
    }

    /**
     * Returns the kind of the component being mapped, or {@code null} if the
     * failure is not tied to a single component.
     *
     * @return the failing component's kind, or {@code null}
     */
    public String getComponentKind() {
        return componentKind;
    }
}
