/*
 * A file upload as the API access tracker records it: the uploaded item, read at record time,
 * so the size and detected type set after tracking are seen.
 */
package com.adventnet.iam.security;

public class WAFNGHttpAPIFileUpload {

	private final UploadedFileItem fileItem;

	public WAFNGHttpAPIFileUpload(UploadedFileItem fileItem) {
		this.fileItem = fileItem;
	}

	public String getFieldName() {
		return fileItem.getFieldName();
	}

	public String getFileName() {
		return fileItem.getFileName();
	}

	public long getFileSize() {
		return fileItem.getFileSize();
	}

	public String getContentType() {
		return fileItem.getContentTypeDetected() != null ? fileItem.getContentTypeDetected() : fileItem.getContentType();
	}
}
