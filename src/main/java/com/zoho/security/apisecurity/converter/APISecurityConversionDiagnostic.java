/*
 * Records one conversion finding with its severity, code, the API it concerns, its configuration
 * type and its message. The constructor rejects a null severity, a null code, and a null or empty
 * message with APISecConfigInitializationException. The API key and the configuration type may be
 * null. All fields are final, so an instance never changes after construction.
 */
package com.zoho.security.apisecurity.converter;

import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPIKey;

/**
 * Immutable diagnostic produced during conversion.
 */
public final class APISecurityConversionDiagnostic {

	private final APISecurityConversionDiagnosticSeverity severity;
	private final APISecurityConversionDiagnosticCode code;
	private final HttpAPIKey apiKey;
	/**
	 * May be null. It is meant to hold one of the APISecurityConversionConstant configuration type
	 * names.
	 */
	private final String configType;
	private final String message;

	/**
	 * The checks run in order: severity, then code, then message. Only the first failure is
	 * reported, each under INVALID_DIAGNOSTIC.
	 */
	public APISecurityConversionDiagnostic(APISecurityConversionDiagnosticSeverity severity,
			APISecurityConversionDiagnosticCode code, HttpAPIKey apiKey,
			String configType, String message) throws APISecConfigInitializationException {
		if (severity == null) {
			throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_DIAGNOSTIC,
					"Diagnostic severity must not be null");
		}
		if (code == null) {
			throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_DIAGNOSTIC,
					"Diagnostic code must not be null");
		}
		if (message == null || message.isEmpty()) {
			throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_DIAGNOSTIC,
					"Diagnostic message must not be empty");
		}
		this.severity = severity;
		this.code = code;
		this.apiKey = apiKey;
		this.configType = configType;
		this.message = message;
	}

	public APISecurityConversionDiagnosticSeverity getSeverity() {
		return severity;
	}

	public APISecurityConversionDiagnosticCode getCode() {
		return code;
	}

	public HttpAPIKey getApiKey() {
		return apiKey;
	}

	public String getConfigType() {
		return configType;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// A null apiKey or configType appears as 'null' inside the quotes.
		return "CatalogDiagnostic{" +
				"severity=" + severity +
				", code=" + code +
				", apiKey='" + apiKey + '\'' +
				", configType='" + configType + '\'' +
				", message='" + message + '\'' +
				'}';
	}

}
