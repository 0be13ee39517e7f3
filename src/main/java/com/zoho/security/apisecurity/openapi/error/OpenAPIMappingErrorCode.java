/*
 * Lists the failure kinds raised while building an OpenAPI document. Every kind shares one HTTP
 * status, and the constant's own name serves as both its message and its localized message.
 */
package com.zoho.security.apisecurity.openapi.error;

import com.zoho.security.agent.config.error.ConfigurationErrorCode;

/**
 * Error codes raised while deriving an OpenAPI document from the security
 * service contract.
 *
 * @see OpenAPIMappingException
 */
public enum OpenAPIMappingErrorCode implements ConfigurationErrorCode {
    
    /** An HTTP method outside the set the spec models as a path item operation. */
    UNSUPPORTED_HTTP_METHOD,

    /** A route or response names a component the registered configuration does not supply. */
    UNRESOLVED_COMPONENT_REFERENCE,

    /** A module id does not name a valid component. */
    INVALID_MODULE_ID,

    /** A route has no security configuration. */
    MISSING_CONFIGURATION,

    /** An authored example cannot be normalized to its declared schema. */
    UNPARSEABLE_EXAMPLE,

    /**
     * A declared split has no serialization style that carries it in the emitted document.
     */
    UNSUPPORTED_SPLIT;

    /**
     * Every code reports 400, whatever the failure kind.
     */
    private static final int STATUS_CODE = 400;

    @Override
    public int getStatusCode() {
        return STATUS_CODE;
    }

    @Override
    public String getMessage() {
        // The message is the constant's name, for example `UNSUPPORTED_SPLIT`, so it never changes
        // with locale.
        return name();
    }

    @Override
    public String getLocalizedMessage() {
        return name();
    }
}
