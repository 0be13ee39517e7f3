/*
 * An uploaded file read through the servlet container's Part API (URLs whose rule configures
 * parts for multipart): the item plus the container part it came from.
 */
package com.adventnet.iam.security;

import javax.servlet.http.Part;

public class UploadedFilePart extends UploadedFileItem {

	private final Part part;

	UploadedFilePart(Part part, String fileName) {
		super(fileName, part.getName(), part.getContentType());
		this.part = part;
	}

	public Part getPart() {
		return part;
	}
}
