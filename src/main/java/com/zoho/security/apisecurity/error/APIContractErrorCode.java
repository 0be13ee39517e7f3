/*
 * Lists the failure codes for API-security contract setup, each exposed through
 * ConfigurationErrorCode with one fixed status and its own constant name as message text.
 */
package com.zoho.security.apisecurity.error;

import com.zoho.security.agent.config.error.ConfigurationErrorCode;

/**
 * Error codes for API-security configuration contracts, all reported with status 400.
 */
public enum APIContractErrorCode implements ConfigurationErrorCode {
    INITIALIZATION_FAILED,
    INVALID_VALUE,
    INVALID_ARGUMENT,
    INVALID_DIAGNOSTIC,
    INVALID_RESPONSE,
    INVALID_OPTION,
    UNREPRESENTABLE_MCP_TOOL,
    UNCALLABLE_MCP_TOOL,
    MCP_TOOL_LIST_NOT_RENDERABLE;

    private static final int STATUS_CODE = 400;

    @Override
    public int getStatusCode() {
        return STATUS_CODE;
    }

    @Override
    public String getMessage() {
        // Both message methods return name(), so INVALID_OPTION reads as "INVALID_OPTION" with no
        // localized variant.
        return name();
    }

    @Override
    public String getLocalizedMessage() {
        return name();
    }
}
