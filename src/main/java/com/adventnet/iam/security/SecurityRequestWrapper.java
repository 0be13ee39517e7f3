/*
 * The request as the security filter hands it to the application: a servlet request wrapper that
 * carries the matched action rule, the parameters as sent (multipart form fields included), the
 * raw body once it was read for validation, and the uploaded files of a parsed multipart body,
 * whose temp files it deletes on cleanup. It also owns the framework's built-in default
 * parameters, the parameters every URL may opt into through allowed-default-params without
 * declaring them; applications declare further ones under <defaultparams>, which override
 * built-ins of the same name.
 */
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * The framework declares no default parameter of its own; every default parameter comes from
	 * an application's {@code <defaultparams>}.
	 */
	private static final Map<String, ParameterRule> DEFAULT_PARAMETERS = Collections.emptyMap();

	/**
	 * @return the peer (socket) address of the request: wrappers, which may report another
	 *         address, are unwrapped down to the container's request
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
		javax.servlet.ServletRequest inner = request;
		while (inner instanceof javax.servlet.ServletRequestWrapper) {
			inner = ((javax.servlet.ServletRequestWrapper) inner).getRequest();
		}
		return inner.getRemoteAddr();
	}

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * @return the built-in default parameters by name; never {@code null}
	 */
	public static Map<String, ParameterRule> getDefaultParameters() {
		return DEFAULT_PARAMETERS;
	}

	private ActionRule urlActionRule;

	/** @return the action rule the request was matched to, or null before URL validation */
	public ActionRule getURLActionRule() {
		return urlActionRule;
	}

	void setURLActionRule(ActionRule urlActionRule) {
		this.urlActionRule = urlActionRule;
	}

	/** @return true for a multipart/ request body */
	public boolean isMultipartRequest() {
		String contentType = getContentType();
		return contentType != null && contentType.toLowerCase(java.util.Locale.ROOT).startsWith("multipart/");
	}

	/** Per form field: the upload rule applied, and whether its minimum count is reached yet. */
	static class FileUploadTracker {
		UploadFileRule fileRule;
		int count;
		boolean lowerLimitSatisfied;
		final List<UploadedFileItem> fileItemsBelowLowerLimit = new ArrayList<>();
	}

	/** Files read through the container's Part API, by field name (null unless that path ran). */
	Map<String, List<UploadedFilePart>> paramToPartsMap;

	private List<UploadedFileItem> multiPartValues;
	private final Map<String, List<String>> multiPartPostParams = new LinkedHashMap<>();
	private final List<List<UploadedFileItem>> trackedResources = new ArrayList<>();
	private long uploadedFilesSizeInBytes;

	/**
	 * Parses the multipart body against the URL's upload rules (once): form fields become
	 * parameters, files go to temp files.
	 *
	 * @throws IAMSecurityException with the reason when a rule or limit is not met; the temp files
	 *             are deleted then
	 */
	public void initMultipartParams() {
		if (multiPartValues != null) {
			return;
		}
		List<UploadedFileItem> values = new ArrayList<>();
		MultipartParser.parse(this, values, multiPartPostParams);
		multiPartValues = values;
	}

	/** @return the uploaded files of a parsed multipart body, empty before parsing */
	public List<UploadedFileItem> getUploadedFileItems() {
		return multiPartValues == null ? Collections.<UploadedFileItem>emptyList() : Collections.unmodifiableList(multiPartValues);
	}

	/** Parameters whose encrypted values were decrypted, by name; they replace the values sent. */
	private final Map<String, List<String>> decryptedParams = new LinkedHashMap<>();

	void setDecryptedParameter(String name, List<String> values) {
		decryptedParams.put(name, values);
	}

	@Override
	public String getParameter(String name) {
		List<String> values = decryptedParams.get(name);
		return values == null ? super.getParameter(name) : values.isEmpty() ? null : values.get(0);
	}

	@Override
	public String[] getParameterValues(String name) {
		List<String> values = decryptedParams.get(name);
		return values == null ? super.getParameterValues(name) : values.toArray(new String[0]);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> params = new LinkedHashMap<>(super.getParameterMap());
		for (Map.Entry<String, List<String>> entry : decryptedParams.entrySet()) {
			params.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return Collections.unmodifiableMap(params);
	}

	@Override
	public java.util.Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	/** @return the value of a parameter as sent (decrypted when it came encrypted): a multipart form field first, else the request's own */
	public String getParameterForValidation(String name) {
		if (decryptedParams.containsKey(name)) {
			return getParameter(name);
		}
		List<String> values = multiPartPostParams.get(name);
		if (values != null && !values.isEmpty()) {
			return values.get(0);
		}
		return getRequest().getParameter(name);
	}

	/** @return every parameter as sent, by name: the request's own, then the multipart form fields; decrypted values replace encrypted ones */
	public Map<String, List<String>> getParametersForValidation() {
		Map<String, List<String>> params = new LinkedHashMap<>();
		Map<String, String[]> own = getRequest().getParameterMap();
		if (own != null) {
			for (Map.Entry<String, String[]> entry : own.entrySet()) {
				params.put(entry.getKey(), new ArrayList<>(java.util.Arrays.asList(entry.getValue())));
			}
		}
		for (Map.Entry<String, List<String>> entry : multiPartPostParams.entrySet()) {
			params.computeIfAbsent(entry.getKey(), name -> new ArrayList<>()).addAll(entry.getValue());
		}
		for (Map.Entry<String, List<String>> entry : decryptedParams.entrySet()) {
			params.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return params;
	}

	/** The raw body once it was read for validation; getInputStream serves it again. */
	private byte[] body;

	/** @return the raw body as text in the request's charset (UTF-8 when none is given), read once */
	String getBodyForValidation() throws IOException {
		if (body == null) {
			body = getRequest().getInputStream().readAllBytes();
		}
		String charset = getCharacterEncoding();
		return new String(body, charset != null ? charset : "UTF-8");
	}

	@Override
	public javax.servlet.ServletInputStream getInputStream() throws IOException {
		return body != null ? new com.zoho.security.plugin.servlet.CachedBodyServletInputStream(body) : super.getInputStream();
	}

	Collection<Part> getPartsForValidation() throws IOException, ServletException {
		return getParts();
	}

	/** @return the request URI with control characters replaced, fit for a log line */
	public String getLoggableRequestURI() {
		return loggable(getRequestURI());
	}

	/** @return the header value with control characters replaced and cut to 256 characters, fit for a log line */
	public String getLoggableHeader(String name) {
		return loggable(getHeader(name));
	}

	private static String loggable(String value) {
		if (value == null) {
			return null;
		}
		String clean = value.replaceAll("[\\p{Cntrl}]", "_");
		return clean.length() > 256 ? clean.substring(0, 256) : clean;
	}

	/**
	 * Counts one more file of the field against the rule.
	 *
	 * @throws IAMSecurityException MORE_THAN_MAX_OCCURANCE when the rule's max-occurrences is passed
	 */
	void validateNumberOfUploads(UploadedFileItem item, UploadFileRule rule, Map<String, FileUploadTracker> record) {
		FileUploadTracker tracker = record.computeIfAbsent(item.getFieldName(), name -> new FileUploadTracker());
		tracker.fileRule = rule;
		tracker.count++;
		if (rule.getMaxOccurrences() > 0 && tracker.count > rule.getMaxOccurrences()) {
			throw new IAMSecurityException("MORE_THAN_MAX_OCCURANCE", getLoggableRequestURI(), getRemoteAddr(), getLoggableHeader("Referer"), item.getFieldName(), rule);
		}
		tracker.lowerLimitSatisfied = tracker.count >= rule.getMinOccurrences();
		if (tracker.lowerLimitSatisfied) {
			tracker.fileItemsBelowLowerLimit.clear();
		} else {
			tracker.fileItemsBelowLowerLimit.add(item);
		}
	}

	void addUploadedFileSize(long bytes) {
		uploadedFilesSizeInBytes += bytes;
	}

	/** @return the bytes of all files uploaded in the request so far */
	public long getUploadedFilesSizeInBytes() {
		return uploadedFilesSizeInBytes;
	}

	void trackResourceForCleanup(List<UploadedFileItem> items) {
		trackedResources.add(items);
	}

	/** Deletes the temp files of the uploads parsed for this request. */
	public void cleanupTrackedResources() {
		for (List<UploadedFileItem> items : trackedResources) {
			for (UploadedFileItem item : items) {
				java.io.File file = item.getUploadedFileForValidation();
				if (file != null && file.exists() && !file.delete()) {
					java.util.logging.Logger.getLogger(SecurityRequestWrapper.class.getName()).log(java.util.logging.Level.WARNING, "Unable to delete the upload temp file {0}", file);
				}
			}
		}
		trackedResources.clear();
	}
}
