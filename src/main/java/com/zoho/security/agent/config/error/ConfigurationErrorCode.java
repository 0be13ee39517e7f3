/*
 * Marks the error codes of configuration problems (agent, API contract, conversion, OpenAPI
 * mapping), so that WAFConfigurationException can take any of them.
 */
package com.zoho.security.agent.config.error;

import com.zoho.security.util.error.ErrorCode;

public interface ConfigurationErrorCode extends ErrorCode {
}
