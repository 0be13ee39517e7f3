/*
 * The rule of one file field of a multipart upload, read from a security XML <file> element: the
 * field name, whether the file is mandatory, the size limit in KB, the allowed content types, the
 * allowed and disallowed file extensions, the named extension set (file-extension-name, a
 * <file-extension> of the security XML), whether an empty file is accepted, the scan policy, the
 * description and examples, and an optional <filename> rule for the uploaded file's name.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;

public class UploadFileRule {

	private final String fieldName;
	private final boolean mandatory;
	private final long maxSizeInKB;
	private final List<String> allowedContentTypes;
	private final List<String> allowedExtensions;
	private final List<String> disallowedExtensions;
	private final boolean allowedEmptyFile;
	private final String fileScanPolicyName;
	private final String description;
	private final List<Example> examples;
	private final ParameterRule fileNameRule;
	/** The set named by file-extension-name, or null; its extensions with those of the sets it extends. */
	private final FileExtensionRule fileExtensionRule;
	private final List<String> fileExtensionSet = new ArrayList<>();
	private final boolean continueOnError;
	private final int minOccurrences;
	private final int maxOccurrences;

	/**
	 * Reads a {@code <file name max-size allowed-content-types allowed-extensions
	 * disallowed-extensions allow-empty mandatory scanpolicy-name>} element.
	 *
	 * @throws IAMSecurityException INVALID_CONFIGURATION when max-size is not a number or
	 *             file-extension-name names no declared set
	 */
	UploadFileRule(Element file, SecurityFilterProperties sfp) {
		this.fieldName = StringUtil.emptyToNull(file.getAttribute("name"));
		this.mandatory = "true".equalsIgnoreCase(file.getAttribute("mandatory"));
		try {
			this.maxSizeInKB = RuleSetParser.intAttribute(file, "max-size", -1);
		} catch (ConfigValidationException e) {
			throw new IAMSecurityException("INVALID_CONFIGURATION", e);
		}
		this.allowedContentTypes = csv(file.getAttribute("allowed-content-types"));
		this.allowedExtensions = formatExtensions(csv(file.getAttribute("allowed-extensions")));
		this.disallowedExtensions = formatExtensions(csv(file.getAttribute("disallowed-extensions")));
		this.allowedEmptyFile = "true".equalsIgnoreCase(file.getAttribute("allow-empty"));
		this.continueOnError = "true".equalsIgnoreCase(file.getAttribute("continue-onerror"));
		try {
			this.minOccurrences = RuleSetParser.intAttribute(file, "min-occurrences", mandatory ? 1 : 0);
			this.maxOccurrences = RuleSetParser.intAttribute(file, "max-occurrences", 1);
		} catch (ConfigValidationException e) {
			throw new IAMSecurityException("INVALID_CONFIGURATION", e);
		}
		this.fileScanPolicyName = StringUtil.emptyToNull(file.getAttribute("scanpolicy-name"));
		this.description = ParameterRule.describe(file, sfp);
		List<Example> inline = new ArrayList<>();
		for (Element example : RuleSetParser.getChildNodesByTagName(file, "example")) {
			inline.add(Example.builder().value(example.getTextContent()).build());
		}
		this.examples = Collections.unmodifiableList(inline);
		Element fileName = RuleSetParser.getFirstChildNodeByTagName(file, "filename");
		this.fileNameRule = fileName != null ? new ParameterRule(fileName, sfp) : null;
		String setName = StringUtil.emptyToNull(file.getAttribute("file-extension-name"));
		this.fileExtensionRule = setName != null ? addExtensions(setName, sfp, new HashSet<>()) : null;
	}

	/**
	 * Adds the extensions of the named set and of the sets it extends to fileExtensionSet.
	 *
	 * @return the named set
	 * @throws IAMSecurityException INVALID_CONFIGURATION when no such set is declared
	 */
	private FileExtensionRule addExtensions(String name, SecurityFilterProperties sfp, Set<String> seen) {
		FileExtensionRule rule = sfp != null ? sfp.getFileExtensionRules().get(name) : null;
		if (rule == null) {
			throw new IAMSecurityException("INVALID_CONFIGURATION", new ConfigValidationException(INVALID_CONFIG_VALUE, "file-extension-name", name,
					"<file name=\"" + fieldName + "\"> names the undeclared <file-extension> '" + name + "'"));
		}
		if (seen.add(name)) {
			fileExtensionSet.addAll(rule.getValues());
			for (String extended : rule.getExtendedValues() != null ? rule.getExtendedValues() : new String[0]) {
				addExtensions(extended, sfp, seen);
			}
		}
		return rule;
	}

	/**
	 * Checks an uploaded file against the rule: its name against the {@code <filename>} rule, its
	 * extension against allowed-extensions, disallowed-extensions and the named set (action allow:
	 * only its extensions; any other action: none of them), and its detected content type against
	 * allowed-content-types (an entry type/* allows the whole type).
	 *
	 * @throws IAMSecurityException the code of the {@code <filename>} rule, FILE_EXTENSION_NOT_ALLOWED
	 *             or FILE_CONTENT_TYPE_NOT_ALLOWED
	 */
	void validate(SecurityRequestWrapper request, UploadedFileItem item) {
		String name = item.getFileName();
		// A file input left empty (no name, no bytes) is no file, as MultipartParser's empty-file check has it.
		if (name.isEmpty() && item.getFileSize() == 0) {
			return;
		}
		if (fileNameRule != null) {
			fileNameRule.validateParamValue(request, item.getFieldName(), name, null);
		}
		String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (!allowedExtensions.isEmpty() && !allowedExtensions.contains(extension) || disallowedExtensions.contains(extension)
				|| fileExtensionRule != null && fileExtensionSet.contains(extension) != "allow".equalsIgnoreCase(fileExtensionRule.getAction())) {
			throw new IAMSecurityException("FILE_EXTENSION_NOT_ALLOWED", request.getLoggableRequestURI(), request.getRemoteAddr(),
					request.getLoggableHeader("Referer"), null, name, item.getFileSize(), item.getFieldName(), this);
		}
		String type = String.valueOf(item.getContentTypeDetected()).toLowerCase(Locale.ROOT);
		if (!allowedContentTypes.isEmpty() && allowedContentTypes.stream().map(allowed -> allowed.toLowerCase(Locale.ROOT))
				.noneMatch(allowed -> allowed.equals(type) || allowed.endsWith("/*") && type.startsWith(allowed.substring(0, allowed.length() - 1)))) {
			throw new IAMSecurityException("FILE_CONTENT_TYPE_NOT_ALLOWED", request.getLoggableRequestURI(), request.getRemoteAddr(),
					request.getLoggableHeader("Referer"), null, name, item.getFileSize(), item.getFieldName(), this);
		}
	}

	private static List<String> csv(String value) {
		List<String> items = new ArrayList<>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/**
	 * Normalizes file extensions for comparison: trimmed, lower-cased and without a leading dot,
	 * blanks dropped. For example [".PDF", " txt"] gives [pdf, txt].
	 */
	static List<String> formatExtensions(List<String> extensions) {
		List<String> formatted = new ArrayList<>();
		if (extensions == null) {
			return formatted;
		}
		for (String extension : extensions) {
			String trimmed = extension == null ? "" : extension.trim().toLowerCase(Locale.ROOT);
			while (trimmed.startsWith(".")) {
				trimmed = trimmed.substring(1);
			}
			if (!trimmed.isEmpty()) {
				formatted.add(trimmed);
			}
		}
		return formatted;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** @return the continue-onerror attribute: a failing file is kept with its error instead of failing the request */
	public boolean continueOnError() {
		return continueOnError;
	}

	/** @return the min-occurrences attribute (default 1 when mandatory, else 0) */
	public int getMinOccurrences() {
		return minOccurrences;
	}

	/** @return the max-occurrences attribute (default 1; 0 or less means no limit) */
	public int getMaxOccurrences() {
		return maxOccurrences;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	/** @return the size limit in KB, 0 or less when unset */
	public long getMaxSizeInKB() {
		return maxSizeInKB;
	}

	public List<String> getAllowedContentTypesName() {
		return allowedContentTypes;
	}

	public List<String> getAllowedExtensions() {
		return allowedExtensions;
	}

	public List<String> getDisAllowedExtensions() {
		return disallowedExtensions;
	}

	public boolean isAllowedEmptyFile() {
		return allowedEmptyFile;
	}

	public String getFileScanPolicyName() {
		return fileScanPolicyName;
	}

	public String getDescription() {
		return description;
	}

	public List<Example> getExamples() {
		return examples;
	}

	/** @return the rule of the uploaded file's name, or {@code null} */
	public ParameterRule getFileNameRule() {
		return fileNameRule;
	}
}
