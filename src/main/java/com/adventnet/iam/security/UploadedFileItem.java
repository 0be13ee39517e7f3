/*
 * A file of a multipart request as the security filter keeps it: besides the client's name, field
 * and declared type, the temp file it was streamed into, its size, the detected content type, an
 * optional hash, and the security exceptions of a continue-on-error upload rule.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadedFileItem extends com.zoho.security.core.type.UploadedFileItem {

	private File uploadedFile;
	private long fileSize = -1;
	private String contentTypeDetected;
	private String fileHash;
	private String fileHashAlgorithm;
	private final List<IAMSecurityException> securityExceptions = new ArrayList<>();

	public UploadedFileItem(String fileName, String fieldName, String contentType) {
		super(fileName, fieldName, contentType);
	}

	/** @return the temp file holding the upload, or null when it was not stored */
	public File getUploadedFileForValidation() {
		return uploadedFile;
	}

	void setUploadedFile(File uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public long getFileSize() {
		return fileSize;
	}

	void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getContentTypeDetected() {
		return contentTypeDetected;
	}

	void setContentTypeDetected(String contentTypeDetected) {
		this.contentTypeDetected = contentTypeDetected;
	}

	public String getFileHash() {
		return fileHash;
	}

	void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public String getFileHashAlgorithm() {
		return fileHashAlgorithm;
	}

	void setFileHashAlgorithm(String fileHashAlgorithm) {
		this.fileHashAlgorithm = fileHashAlgorithm;
	}

	void addSecurityException(IAMSecurityException exception) {
		securityExceptions.add(exception);
	}

	/** @return the failures kept for this item under a continue-on-error rule */
	public List<IAMSecurityException> getSecurityExceptions() {
		return Collections.unmodifiableList(securityExceptions);
	}
}
