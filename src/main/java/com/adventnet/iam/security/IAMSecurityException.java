/*
 * The unchecked error the security filter raises when a request, an upload, a payload key, an
 * image or the configuration breaks a rule. It carries a string error code such as
 * INVALID_CONFIGURATION, AUTHENTICATION_FAILED, REMOTE_IP_LOCKED, INVALID_PAYLOAD_ENCRYPTION_KEY,
 * PAYLOAD_ENCRYPTION_KEY_EXPIRED, IMAGE_DIMENSIONS_EXCEEDED or UPLOAD_RULE_NOT_CONFIGURED (some
 * callers pass a plain message in its place); getMessage gives that code. The request forms also
 * keep the loggable URI, remote IP and referer, and the upload forms the field, file name, size and
 * upload rule, which toString adds after the code so a logged exception shows where it came from.
 * It is unchecked because callers throw it from methods without a throws clause and catch it
 * together with IOException.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IAMSecurityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final String uri;
	private final String remoteIP;
	private final String referer;
	private final List<String> fieldNames;
	private final String fileName;
	private final long fileSize;
	/**
	 * The UploadFileRule the upload broke, kept as an Object because it only describes the error:
	 * it is printed by toString and never called.
	 */
	private final Object uploadRule;

	public IAMSecurityException(String errorCode) {
		this(errorCode, null, null, null, null, null, Collections.emptyList(), null, -1L, null);
	}

	public IAMSecurityException(String errorCode, Throwable cause) {
		this(errorCode, cause, null, null, null, null, Collections.emptyList(), null, -1L, null);
	}

	public IAMSecurityException(String errorCode, String uri, String remoteIP, String referer) {
		this(errorCode, null, uri, remoteIP, referer, null, Collections.emptyList(), null, -1L, null);
	}

	public IAMSecurityException(String errorCode, String uri, String remoteIP, String referer, String fieldName, Object uploadRule) {
		this(errorCode, null, uri, remoteIP, referer, fieldName, Collections.emptyList(), null, -1L, uploadRule);
	}

	public IAMSecurityException(String errorCode, String uri, String remoteIP, String referer, List<String> fieldNames) {
		this(errorCode, null, uri, remoteIP, referer, null, fieldNames, null, -1L, null);
	}

	public IAMSecurityException(String errorCode, String uri, String remoteIP, String referer, Throwable cause, String fileName, long fileSize, String fieldName, Object uploadRule) {
		this(errorCode, cause, uri, remoteIP, referer, fieldName, Collections.emptyList(), fileName, fileSize, uploadRule);
	}

	private IAMSecurityException(String errorCode, Throwable cause, String uri, String remoteIP, String referer, String fieldName, List<String> fieldNames, String fileName, long fileSize, Object uploadRule) {
		super(errorCode, cause);
		this.errorCode = errorCode;
		this.uri = uri;
		this.remoteIP = remoteIP;
		this.referer = referer;
		List<String> fields = new ArrayList<>();
		if (fieldName != null) {
			fields.add(fieldName);
		}
		if (fieldNames != null) {
			fields.addAll(fieldNames);
		}
		this.fieldNames = Collections.unmodifiableList(fields);
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.uploadRule = uploadRule;
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getName()).append(": ").append(errorCode);
		appendIfSet(sb, "uri", uri);
		appendIfSet(sb, "ip", remoteIP);
		appendIfSet(sb, "referer", referer);
		if (!fieldNames.isEmpty()) {
			appendIfSet(sb, "field", String.join(",", fieldNames));
		}
		appendIfSet(sb, "file", fileName);
		if (fileSize >= 0) {
			appendIfSet(sb, "size", Long.toString(fileSize));
		}
		appendIfSet(sb, "rule", uploadRule);
		return sb.toString();
	}

	private static void appendIfSet(StringBuilder sb, String name, Object value) {
		if (value != null) {
			sb.append(' ').append(name).append('=').append(value);
		}
	}
}
