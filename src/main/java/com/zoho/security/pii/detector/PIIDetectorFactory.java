/*
 * Source of the PII detectors used by the HTTP API firewall. The configuration manager creates one
 * lazily, the first time a configuration that needs PII detection is built, and keeps it; a failed
 * creation is reported as a PIIException and tried again on the next request.
 */
package com.zoho.security.pii.detector;

import com.zoho.security.pii.PIIException;

public final class PIIDetectorFactory {

	private PIIDetectorFactory() {
	}

	public static PIIDetectorFactory createFactoryInstance() throws PIIException {
		return new PIIDetectorFactory();
	}
}
