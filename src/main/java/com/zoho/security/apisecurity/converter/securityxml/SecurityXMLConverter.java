/*
 * Entry point that turns security XML files or an already parsed SecurityFilterProperties into an
 * APISecurityConversionResult. The file overload checks every path and then parses all files into
 * one shared properties object. It delegates to the second overload, which runs
 * SecurityFilterPropertiesToAPISecConfigMapper against a fresh conversion context. Error
 * diagnostics recorded during mapping, and mapper exceptions, surface as
 * APISecurityConversionException.
 */
package com.zoho.security.apisecurity.converter.securityxml;

import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.converter.APISecurityConversionContext;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnostic;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticCode;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticSeverity;
import com.zoho.security.apisecurity.converter.APISecurityConversionErrorCode;
import com.zoho.security.apisecurity.converter.APISecurityConversionException;
import com.zoho.security.apisecurity.converter.APISecurityConversionMode;
import com.zoho.security.apisecurity.converter.APISecurityConversionResult;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class SecurityXMLConverter {
	
	private SecurityXMLConverter() {
	}
	
	public static APISecurityConversionResult convert(List<File> securityXMLFiles, APISecurityConversionMode mode, boolean validateSource) throws APISecurityConversionException {
		if (securityXMLFiles == null || securityXMLFiles.isEmpty()) {
			throw new APISecurityConversionException(APISecurityConversionErrorCode.INVALID_SOURCE, "At least one security XML file is required");
		}
		// Every path is checked before any parsing starts, so one bad path fails the call before
		// anything is parsed.
		for (File securityXMLFile : securityXMLFiles) {
			if (securityXMLFile == null || !securityXMLFile.isFile()) {
				throw new APISecurityConversionException(APISecurityConversionErrorCode.INVALID_SOURCE, "Security XML path is not a file: " + securityXMLFile);
			}
		}

		// All files parse into this one instance, so their rules combine into a single model.
		final SecurityFilterProperties filterProperties = new SecurityFilterProperties();
		try {
			for (File securityXMLFile : securityXMLFiles) {
				RuleSetParser.initSecurityRules(filterProperties, securityXMLFile, validateSource);
			}
		} catch (Exception e) {
			// Any parse failure is wrapped as CONVERSION_FAILED with the original exception as
			// cause.
			throw new APISecurityConversionException(APISecurityConversionErrorCode.CONVERSION_FAILED, "Failed to parse security XML for catalog conversion: " + e.getMessage(), e);
		}

		return convert(filterProperties, mode);
	}
	
	public static APISecurityConversionResult convert(SecurityFilterProperties filterProperties, APISecurityConversionMode mode) throws APISecurityConversionException {
		final APISecurityConversionContext context = new APISecurityConversionContext(mode);
		try {
			if (filterProperties == null) {
				// Even a null source is described by a diagnostic, which travels on the exception.
				final APISecurityConversionDiagnostic diagnostic = new APISecurityConversionDiagnostic(APISecurityConversionDiagnosticSeverity.ERROR, APISecurityConversionDiagnosticCode.INVALID_SOURCE, null,
						"security-filter-properties",
						"SecurityFilterProperties must not be null");
				throw new APISecurityConversionException(APISecurityConversionErrorCode.INVALID_SOURCE, diagnostic.getMessage(), Collections.singletonList(diagnostic));
			}

			final APISecurityConfiguration configuration = new SecurityFilterPropertiesToAPISecConfigMapper(context, filterProperties).map();
			// Reporting records problems without throwing. Any error-level diagnostic fails the
			// whole conversion and discards the built configuration.
			if (context.hasErrors()) {
				throw new APISecurityConversionException(APISecurityConversionErrorCode.CONVERSION_FAILED, "API security catalog conversion failed", context.getDiagnostics());
			}
			
			// The last argument is true only when there are no diagnostics at all, so warnings
			// alone make it false while still returning a result.
			return new APISecurityConversionResult(configuration, context.getDiagnostics(), context.getDiagnostics().isEmpty());
		} catch (APISecConfigInitializationException e) {
			throw new APISecurityConversionException(APISecurityConversionErrorCode.CONVERSION_FAILED, "API security catalog conversion failed: " + e.getMessage(), e);
		}
	}
}
