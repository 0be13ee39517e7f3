/*
 * One <url> declaration for one HTTP method and operation value: its path (prefix, declared path,
 * and the regex it stands for when it is a pattern URL), its authentication and authorization
 * settings, its documentation (api-name, summary, description, tags, module), its MCP directives,
 * and the rules of what it accepts and returns: parameters, raw bodies, uploaded files, request
 * headers and cookies, path params, response statuses, relations to other APIs and its throttles
 * (<throttles>, applied by DoSController). Attributes not
 * set on the <url> are taken from its enclosing <urls>, except template. Everything is read once
 * when the security XML is loaded.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.CONFIG_VALUE_MISSING;
import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.api.route.PathParam;
import com.zoho.security.api.route.RouteSegment;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ActionRule {

	/** The relation kinds a <url> may declare as child elements. */
	private static final List<String> RELATIONSHIP_TAGS = List.of("value-from", "output", "depends-on", "related", "fallback");

	private final Element url;
	private final Element urls;

	private final String path;
	private final String prefix;
	private final String regexSubstitutedPath;
	private final boolean patternURL;
	private final String method;
	private final String operationValue;
	private final Map<String, PathParam> pathParams;
	private final AuthenticationRule authenticationRule;
	private final String description;

	private final Map<String, ParameterRule> paramRuleMap = new LinkedHashMap<>();
	private ParameterRule paramOrStreamRule;
	private ParameterRule inputStreamRule;
	private final List<UploadFileRule> uploadFileRules = new ArrayList<>();
	private final Map<String, HeaderRule> strictNameHeaders = new LinkedHashMap<>();
	private final Map<String, HeaderRule> regexNameHeaders = new LinkedHashMap<>();
	private CookieRequestHeaderRule cookieRule;
	private ResponseRule responseRule;
	private final List<DataFormat<?>> relationshipConfigs = new ArrayList<>();
	private final Map<String, String> customAttributes;
	/** Present when the url declares a pre-validation-rate-limit element. */
	private java.util.Optional<PreValidationRateLimitRule> preValidationRateLimitRule = java.util.Optional.empty();
	/** The url's {@code <throttles>}, one per window kind, in declaration order. */
	private final List<ThrottlesRule> throttlesRules;
	/** What one access counts against the throttles (throttle-credit-score, default 1). */
	private final int throttleCreditScore;

	/**
	 * Reads one declaration of {@code url} for {@code method} and {@code operationValue}.
	 *
	 * @param url the {@code <url>} element
	 * @param urls its enclosing {@code <urls>}, whose attributes are the defaults, or {@code null}
	 * @param path the declared path (one of them for url-type="multiple"), without the prefix
	 * @param regexSubstitutedPath the regex a pattern URL's path stands for, or {@code null}
	 * @param pathSegments the parsed segments of a path-param URL, or {@code null}
	 * @throws ConfigValidationException when a child rule is invalid or a reference is unknown
	 */
	ActionRule(Element url, Element urls, String path, String method, String operationValue, String regexSubstitutedPath,
			boolean patternURL, List<RouteSegment> pathSegments, SecurityFilterProperties sfp) throws ConfigValidationException {
		this.url = url;
		this.urls = urls;
		this.path = path;
		this.prefix = attr("prefix");
		this.method = method;
		this.operationValue = StringUtil.emptyToNull(operationValue);
		this.regexSubstitutedPath = regexSubstitutedPath;
		this.patternURL = patternURL;
		this.description = ParameterRule.describe(url, sfp);
		this.customAttributes = Collections.unmodifiableMap(
				SecurityUtil.resolveCustomAttributes(url, SchemaRegistry.forElement("url"), sfp));

		Map<String, PathParam> params = new LinkedHashMap<>();
		if (pathSegments != null) {
			for (RouteSegment segment : pathSegments) {
				if (segment.getPathParam() != null) {
					params.put(segment.getPathParam().getName(), segment.getPathParam());
				}
			}
		}
		this.pathParams = Collections.unmodifiableMap(params);

		String policy = getAuthenticationRuleName();
		this.authenticationRule = policy != null ? sfp.getAuthenticationRuleMap().get(policy) : null;
		if (policy != null && authenticationRule == null) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "authentication-policy", policy,
					describe() + " names an authentication-policy that is not declared");
		}

		readChildren(sfp);
		this.throttlesRules = ThrottlesRule.parse(url, describe());
		String credit = attr("throttle-credit-score");
		this.throttleCreditScore = credit == null ? 1 : credit.trim().matches("[0-9]{1,9}") ? Integer.parseInt(credit.trim()) : 0;
		if (throttleCreditScore <= 0) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, "throttle-credit-score", credit, describe() + " needs a positive throttle-credit-score");
		}

		if (!RuleSetParser.getChildNodesByTagName(url, PreValidationRateLimitRule.ELEMENT_NAME).isEmpty()) {
			this.preValidationRateLimitRule = java.util.Optional.of(new PreValidationRateLimitRule(url, path, method,
					this.operationValue == null ? "ZSEC_DEFAULT_OPERATION_VALUE" : this.operationValue));
		}
	}

	/** @return the url's pre-validation rate limit overrides, or empty when it declares none */
	public java.util.Optional<PreValidationRateLimitRule> getPreValidationRateLimitRule() {
		return preValidationRateLimitRule;
	}

	private void readChildren(SecurityFilterProperties sfp) throws ConfigValidationException {
		for (Element param : RuleSetParser.getChildNodesByTagName(url, "param")) {
			ParameterRule rule = new ParameterRule(param, sfp);
			if (rule.getParamName() == null) {
				throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "A <param> of " + describe() + " needs a name");
			}
			if (paramRuleMap.put(rule.getParamName(), rule) != null) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", rule.getParamName(), describe() + " declares the <param> twice");
			}
			if (!param.getAttribute("source-api").isEmpty()) {
				DataFormat<?> valueFrom = relationship("value-from", param, "source-api", "source-api-output", "source-description");
				valueFrom.put("name", rule.getParamName());
				relationshipConfigs.add(valueFrom);
			}
		}
		Element paramOrStream = single("paramorstream");
		this.paramOrStreamRule = paramOrStream != null ? new ParameterRule(paramOrStream, sfp) : null;
		Element inputStream = single("inputstream");
		this.inputStreamRule = inputStream != null ? new ParameterRule(inputStream, sfp) : null;

		for (Element file : RuleSetParser.getChildNodesByTagName(url, "file")) {
			uploadFileRules.add(new UploadFileRule(file, sfp));
		}

		Element headers = single("headers");
		if (headers != null) {
			for (Element header : RuleSetParser.getChildNodesByTagName(headers, "header")) {
				HeaderRule rule = new GeneralRequestHeaderRule(header, sfp);
				if (rule.getHeaderName() == null) {
					throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "A <header> of " + describe() + " needs a name");
				}
				(rule.getHeaderRule().isParamNameInRegex() ? regexNameHeaders : strictNameHeaders).put(rule.getHeaderName(), rule);
			}
			List<Element> cookies = RuleSetParser.getChildNodesByTagName(headers, "cookie");
			this.cookieRule = cookies.isEmpty() ? null : new CookieRequestHeaderRule(cookies, sfp);
		}

		Element response = single("response");
		this.responseRule = response != null ? new ResponseRule(response) : null;

		for (Element child : RuleSetParser.getChildElements(url)) {
			if (RELATIONSHIP_TAGS.contains(child.getTagName())) {
				relationshipConfigs.add(relationship(child.getTagName(), child));
			}
		}
	}

	/**
	 * A relation as data: its kind plus the element's attributes (or only the named ones).
	 */
	private static DataFormat<?> relationship(String kind, Element element, String... only) {
		DataFormat<?> data = FormatFactory.MAP.newInstance();
		data.put("kind", kind);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (only.length == 0 || List.of(only).contains(attribute.getName())) {
				data.put(attribute.getName(), attribute.getValue());
			}
		}
		return data;
	}

	private Element single(String tag) throws ConfigValidationException {
		List<Element> found = RuleSetParser.getChildNodesByTagName(url, tag);
		if (found.size() > 1) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, tag, null, describe() + " declares more than one <" + tag + ">");
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The attribute of the {@code <url>}, or else of its {@code <urls>} (template is not passed on).
	 */
	private String attr(String name) {
		String value = url.getAttribute(name);
		if (value.isEmpty() && urls != null && !"template".equals(name)) {
			value = urls.getAttribute(name);
		}
		return StringUtil.emptyToNull(value);
	}

	private boolean flag(String name) {
		return "true".equalsIgnoreCase(attr(name));
	}

	private static List<String> csv(String value) {
		if (value == null) {
			return Collections.emptyList();
		}
		List<String> items = new ArrayList<>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return Collections.unmodifiableList(items);
	}

	String describe() {
		return "<url path=\"" + path + "\" method=\"" + method + "\""
				+ (operationValue != null ? " operation-value=\"" + operationValue + "\"" : "") + ">";
	}

	public String getPath() {
		return path;
	}

	public String getPrefix() {
		return prefix;
	}

	/** @return the regex a pattern URL's path stands for, its ${name} placeholders replaced, or {@code null} */
	public String getRegexSubstitutedPath() {
		return regexSubstitutedPath;
	}

	public String getMethod() {
		return method;
	}

	public String getOperationParam() {
		return attr("operation-param");
	}

	public String getOperationValue() {
		return operationValue;
	}

	public String getAPIName() {
		return attr("api-name");
	}

	public String getSummary() {
		return attr("summary");
	}

	public String getOperationType() {
		return attr("operation-type");
	}

	/** @return the description, or else the text registered under description-ref */
	public String getDescription() {
		return description;
	}

	/** @return the tags as written, a comma-separated list with backslash escapes */
	public String getTags() {
		return attr("tags");
	}

	public String getModule() {
		return attr("zs-module");
	}

	public String getSubModule() {
		return attr("zs-sub-module");
	}

	public String getRequestContentType() {
		return attr("request-content-type");
	}

	/** @return the authentication scheme (required, optional, public), or {@code null} for none */
	public String getAuthentication() {
		return attr("authentication");
	}

	public String getAuthenticationRuleName() {
		return attr("authentication-policy");
	}

	/** @return the declared authentication-policy, or {@code null} */
	public AuthenticationRule getAuthenticationRule() {
		return authenticationRule;
	}

	public String getMCPHiddenParams() {
		return attr("mcp-hidden-params");
	}

	public String getMCPDescription() {
		return attr("mcp-description");
	}

	public String getMCPConfirmationRequired() {
		return attr("mcp-confirmation-required");
	}

	public String getMCPDeferLoading() {
		return attr("mcp-defer-loading");
	}

	/** @return the parameters whose values the client sends encrypted (request-partial-payload-encryption) */
	public List<String> getPartialPayloadEncryptionParams() {
		return csv(attr("request-partial-payload-encryption"));
	}

	public boolean isMCPTool() {
		return flag("mcp-tool");
	}

	/** @return whether the path is a regex rather than a literal or path-param path */
	public boolean isPatternURL() {
		return patternURL;
	}

	public boolean isPeopleOptionalPrefixPathParam() {
		return flag("people-optional-prefix-pathparam");
	}

	/** @return false: the security XML has no way to mark a URL deprecated */
	public boolean isDeprecated() {
		return false;
	}

	/** @return the oas attribute: whether to export the URL to OpenAPI, or {@code null} when unset */
	public Boolean isOASExport() {
		String oas = attr("oas");
		return oas == null ? null : Boolean.valueOf(oas);
	}

	public boolean isInternal() {
		return flag("internal");
	}

	public boolean isTrusted() {
		return flag("trusted");
	}

	public boolean isInternalOrTrusted() {
		return flag("internalortrusted");
	}

	/**
	 * A URL is public when its authentication-policy is public, or, without a policy, when it
	 * declares no authentication or authentication="public".
	 */
	public boolean isPublicURL() {
		if (authenticationRule != null) {
			return authenticationRule.isPublicUrl();
		}
		return getAuthentication() == null || "public".equalsIgnoreCase(getAuthentication());
	}

	public boolean isISCSystemAuthRequired() {
		return flag("isc");
	}

	public boolean isDCSystemAuthRequired() {
		return flag("dc-system-auth");
	}

	public boolean isSystemAuthOptional() {
		return "optional".equalsIgnoreCase(attr("system-auth"));
	}

	public boolean isCSRFProtected() {
		return flag("csrf");
	}

	public boolean dynamicParseRequestBody() {
		return flag("dynamic-parse-request-body");
	}

	public List<String> getOAuthScopeList() {
		return csv(attr("oauthscope"));
	}

	public List<String> getAllowedDefaultParamList() {
		return csv(attr("allowed-default-params"));
	}

	/** @return the attributes the framework schema does not define, by declared name */
	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	/** @return the {@code <param>} rules by name, in declaration order */
	public Map<String, ParameterRule> getParamRuleMap() {
		return Collections.unmodifiableMap(paramRuleMap);
	}

	public ParameterRule getParamOrStreamRule() {
		return paramOrStreamRule;
	}

	public ParameterRule getInputStreamRule() {
		return inputStreamRule;
	}

	public List<UploadFileRule> getUploadFileRuleList() {
		return Collections.unmodifiableList(uploadFileRules);
	}

	/** @return the path params of the path, in path order */
	public Map<String, PathParam> getPathParams() {
		return pathParams;
	}

	public Map<String, HeaderRule> getRequestHeadersMapWithStrictNameForAnalysis() {
		return Collections.unmodifiableMap(strictNameHeaders);
	}

	public Map<String, HeaderRule> getRequestHeadersMapWithRegexNameForAnalysis() {
		return Collections.unmodifiableMap(regexNameHeaders);
	}

	public CookieRequestHeaderRule getCookieRule() {
		return cookieRule;
	}

	/** @return the documented responses, or {@code null} when the URL has no {@code <response>} */
	public ResponseRule getResponseRule() {
		return responseRule;
	}

	/** @return the declared relations to other APIs, each with its kind under "kind" */
	public Collection<DataFormat<?>> getAPIRelationshipConfigs() {
		return Collections.unmodifiableList(relationshipConfigs);
	}

	/** @return the {@code <response>} header rules of the URL; the HTTP response model is not written yet, so none */
	public Object getResponseHeaderRules() {
		return null;
	}

	/** @return the parse-multipart-offline attribute: multipart bodies are parsed later by the application */
	public boolean parseMultipartOffline() {
		return flag("parse-multipart-offline");
	}

	/** @return the parts-configured-for-mutlipart attribute (the schema's spelling): uploads are read through the container's Part API */
	public boolean isPartsConfiguredForMultipart() {
		return flag("parts-configured-for-mutlipart");
	}

	/** @return true when the URL declares {@code <throttles>} */
	public boolean hasThrottles() {
		return !throttlesRules.isEmpty();
	}

	/** @return the URL's throttles, one per window kind, read-only */
	public List<ThrottlesRule> getThrottlesRules() {
		return throttlesRules;
	}

	/** @return what one access counts against the throttles: throttle-credit-score, 1 when unset */
	public int getThrottleCreditScore() {
		return throttleCreditScore;
	}

	/** @return the dynamic-throttles attribute: the application may add throttles per request (ZSecTransaction) */
	public boolean isDynamicThrottles() {
		return flag("dynamic-throttles");
	}

	/** @return the max-part-header-size attribute in bytes, -1 when not set */
	public int getMaxPartHeaderSize() {
		return positiveNumber("max-part-header-size");
	}

	/** @return the upload rule of the field, or null when none is configured for it */
	public UploadFileRule getUploadFileRule(String fieldName) {
		for (UploadFileRule rule : uploadFileRules) {
			if (rule.getFieldName() != null && rule.getFieldName().equals(fieldName)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * @return true when the URL's file-upload-max-size attribute (KB) is set and the uploaded
	 *         total exceeds it
	 */
	public boolean isFileUploadMaxSizeExceeded(long uploadedSizeInKB) {
		int max = positiveNumber("file-upload-max-size");
		return max > 0 && uploadedSizeInKB > max;
	}

	private int positiveNumber(String name) {
		String value = attr(name);
		if (value == null || value.trim().isEmpty()) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new IAMSecurityException("INVALID_CONFIGURATION", e);
		}
	}

	/** @return the fileupload-after-authentication attribute */
	public boolean fileUploadAfterAuthentication() {
		return flag("fileupload-after-authentication");
	}
}
