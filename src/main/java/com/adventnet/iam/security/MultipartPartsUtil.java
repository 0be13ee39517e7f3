/*
 * The Part-API path of multipart parsing, for URLs whose rule reads uploads through the servlet
 * container: each file part is checked against its upload rule (count, size, name, extension and
 * content type) and copied to a temp file; the parts are kept by field name on the request.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Part;

final class MultipartPartsUtil {

	private MultipartPartsUtil() {
	}

	/**
	 * @throws IAMSecurityException UPLOAD_RULE_NOT_CONFIGURED for a file field without a rule, or
	 *             the count, size, name, extension or content-type failure of its rule
	 */
	static void initParts(SecurityRequestWrapper request, Collection<Part> parts, Map<String, SecurityRequestWrapper.FileUploadTracker> record) throws IOException {
		ActionRule actionRule = request.getURLActionRule();
		SecurityProvider provider = SecurityFilterProperties.getInstance(request).getSecurityProvider();
		request.paramToPartsMap = new LinkedHashMap<>();
		for (Part part : parts) {
			String submitted = part.getSubmittedFileName();
			if (submitted == null) {
				continue; // a form field; the container serves it as a parameter
			}
			String[] nameParts = submitted.split("[\\/\\\\]");
			UploadedFilePart filePart = new UploadedFilePart(part, nameParts.length == 0 ? "" : nameParts[nameParts.length - 1]);
			UploadFileRule rule = actionRule.getUploadFileRule(part.getName());
			if (rule == null) {
				rule = provider.getDynamicFileRule(request, actionRule, filePart);
			}
			if (rule == null) {
				throw new IAMSecurityException("UPLOAD_RULE_NOT_CONFIGURED", request.getLoggableRequestURI(), request.getRemoteAddr(), request.getLoggableHeader("Referer"), part.getName(), null);
			}
			request.validateNumberOfUploads(filePart, rule, record);
			File tempFile = SecurityUtil.createTempFile(new TempFileName(actionRule));
			long maxBytes = rule.getMaxSizeInKB() > 0 ? rule.getMaxSizeInKB() * 1024 : -1;
			long size = SecurityUtil.copy(part.getInputStream(), new byte[8192], maxBytes, rule, tempFile, part.getName(), filePart.getFileName(), request, null);
			filePart.setFileSize(size);
			filePart.setUploadedFile(tempFile);
			filePart.setContentTypeDetected(SecurityUtil.getMimeType(request, tempFile, filePart.getFileName()));
			request.paramToPartsMap.computeIfAbsent(part.getName(), name -> new ArrayList<>()).add(filePart);
			rule.validate(request, filePart);
		}
	}
}
