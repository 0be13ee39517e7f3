/*
 * Fails a request whose URI, as the client sent it, carries a path parameter (a ';').
 */
package com.zoho.security.api.protection;

import com.zoho.security.api.type.HttpAPIDefinition;

public class MatrixParamAPIProtectionValidator extends APIProtectionValidator {

	public MatrixParamAPIProtectionValidator(MatrixParamAPIProtectionRule rule, HttpAPIDefinition apiDefinition) {
		super(rule, apiDefinition);
	}

	@Override
	public boolean checkProtection() {
		String uri = apiDefinition.getURI();
		return uri == null || uri.indexOf(';') < 0;
	}
}
