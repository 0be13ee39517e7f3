/*
 * What a screened servlet request holds beyond the container's request, shared by the javax
 * (plugin.servlet.WAFRequestWrapper) and Jakarta (plugin.jakarta.servlet.JakartaWAFRequestWrapper)
 * wrappers. It sees the container's request only through ContainerRequest, whose methods carry the
 * servlet API's names, so it depends on neither servlet API.
 * - Path: the servlet path plus path info, i.e. the decoded request path without the context path,
 *   then a configured uri.prefix.strip.list prefix removed (only for agent URLs when
 *   uri.prefix.strip.wafurl.only is set) and a trailing slash dropped when
 *   uri.trailing.slash.ignore is set.
 * - Remote address: with remote.ip.switch on (the default), a valid IP in the header named by
 *   remote.ip.header.name (default LB_SSL_REMOTE_IP), set by the load balancer in front; otherwise
 *   the peer address.
 * - Parameters: the query parameters are parsed from the query string (UTF-8, as the container
 *   does); the body parameters are what the container's parameter map holds beyond them, since the
 *   container lists query values before body values. Parameters the agent parses itself (e.g.
 *   multipart fields) are added to both.
 * - Body: read only when the agent asks for it (getRequestBody) and then kept, so the application
 *   reads the same bytes afterwards. A form body is rebuilt from its parameters, which the
 *   container has consumed; a multipart body is left to the multipart parser. Once the application
 *   has taken the body stream itself, the agent no longer sees the body.
 * - What the checks recorded (validated headers, cookies, parameters, files), the matched API, the
 *   resolved user and token, captcha state, trace and client id.
 * The settings are read from the system configuration of the current API transaction; without
 * one, the defaults apply.
 */
package com.zoho.security.plugin.http;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.config.WAFConfigProperty;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.auth.SessionToken;
import com.zoho.security.api.auth.Token;
import com.zoho.security.api.auth.UserPrincipal;
import com.zoho.security.api.auth.WAFPrincipal;
import com.zoho.security.core.type.UploadedFileItem;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.IPUtil;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.constant.AppConstant;
import com.zoho.security.util.constant.CommonConstant;
import com.zoho.security.util.constant.ConfigPropertyConstant;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WAFRequestState {

	private static final Logger LOGGER = Logger.getLogger(WAFRequestState.class.getName());

	private static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String HEADER_REFERER = "Referer";

	/**
	 * The container's request as it arrived, before the agent's changes. The names are those of
	 * HttpServletRequest (javax and jakarta alike), so a plain HttpServletRequestWrapper of either
	 * API implements all of it but getCookieList.
	 */
	public interface ContainerRequest {

		String getServletPath();

		String getPathInfo();

		String getRequestURI();

		String getContextPath();

		StringBuffer getRequestURL();

		String getQueryString();

		String getMethod();

		String getContentType();

		String getCharacterEncoding();

		long getContentLengthLong();

		String getRemoteAddr();

		String getHeader(String name);

		Enumeration<String> getHeaderNames();

		Enumeration<String> getHeaders(String name);

		/**
		 * Cookie names and values in the order the request sends them.
		 */
		List<Map.Entry<String, String>> getCookieList();

		Map<String, String[]> getParameterMap();

		InputStream getInputStream() throws IOException;

		boolean isUserInRole(String role);
	}

	private final ContainerRequest request;
	private final String path;
	private final String remoteAddr;

	private String method;
	private WAFAppAPI appAPI;
	private WAFPrincipal principal;
	private Token authenticatedToken;
	private boolean hipVerified;
	private String traceId;
	private String clientId;

	private Map<String, String[]> queryParameters;
	private Map<String, String[]> bodyParameters;
	private Map<String, String[]> parameters;
	private Map<String, String[]> headers;
	private Map<String, String> cookies;
	private Map<String, List<UploadedFileItem>> uploadedFiles;

	/**
	 * The body once the agent has read it; the application's reads are served from it.
	 */
	private byte[] body;
	/**
	 * Set when the application took the container's body stream before the agent read the body.
	 */
	private boolean bodyStreamTaken;

	private final Set<String> validatedHeaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> validatedCookies = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> validatedQueryParams = new TreeSet<>();
	private final Set<String> validatedBodyParams = new TreeSet<>();
	private final Set<String> validatedParams = new TreeSet<>();
	private final Map<String, List<UploadedFileItem>> validatedUploadedFiles = new LinkedHashMap<>();

	public WAFRequestState(ContainerRequest request) {
		this.request = request;
		SystemFirewallConfiguration configuration = currentConfiguration();
		this.path = resolvePath(request, configuration);
		this.remoteAddr = resolveRemoteAddr(request, configuration);
	}

	private static SystemFirewallConfiguration currentConfiguration() {
		WAFAPITransaction transaction = ZSecTransaction.getAPITransaction();
		return transaction == null ? null : transaction.getSystemConfiguration();
	}

	private static String resolvePath(ContainerRequest request, SystemFirewallConfiguration configuration) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		String resolved = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
		if (resolved.isEmpty()) {
			String uri = request.getRequestURI();
			String contextPath = request.getContextPath();
			resolved = uri == null ? "" : (contextPath != null && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri);
		}
		if (resolved.isEmpty()) {
			resolved = "/";
		}
		if (configuration == null) {
			return resolved;
		}
		List<String> prefixes = configuration.getURIPrefixStripList();
		if (prefixes != null) {
			for (String prefix : prefixes) {
				String stripped = stripPrefix(resolved, prefix);
				if (stripped != null) {
					if (!configuration.isURIPrefixStripWAFURLOnly() || AppConstant.AGENT_SCOPED_URLS.isAgentUrl(stripped)) {
						resolved = stripped;
					}
					break;
				}
			}
		}
		if (configuration.isURITrailingSlashIgnore()) {
			while (resolved.length() > 1 && resolved.endsWith("/")) {
				resolved = resolved.substring(0, resolved.length() - 1);
			}
		}
		return resolved;
	}

	/**
	 * The path without the prefix when the prefix covers whole segments, e.g. "/api" strips
	 * "/api/items" to "/items" but leaves "/apis"; null when it does not apply.
	 */
	private static String stripPrefix(String path, String prefix) {
		if (StringUtil.isEmpty(prefix) || "/".equals(prefix) || !path.startsWith(prefix)) {
			return null;
		}
		if (path.length() > prefix.length() && !prefix.endsWith("/") && path.charAt(prefix.length()) != '/') {
			return null;
		}
		String rest = path.substring(prefix.length());
		return rest.startsWith("/") ? rest : "/" + rest;
	}

	private static String resolveRemoteAddr(ContainerRequest request, SystemFirewallConfiguration configuration) {
		String peerAddr = request.getRemoteAddr();
		boolean switchEnabled = ConfigPropertyConstant.REMOTE_IP_SWITCH_ENABLED_DV;
		String headerName = ConfigPropertyConstant.REMOTE_IP_HEADER_DV;
		Map<String, WAFConfigProperty> properties = configuration == null ? null : configuration.getSystemFirewallConfigProperty();
		if (properties != null) {
			WAFConfigProperty switchProperty = properties.get(ConfigPropertyConstant.REMOTE_IP_SWITCH_ENABLED);
			if (switchProperty != null) {
				switchEnabled = Boolean.parseBoolean(switchProperty.getValue().trim());
			}
			WAFConfigProperty headerProperty = properties.get(ConfigPropertyConstant.REMOTE_IP_HEADER);
			if (headerProperty != null && !StringUtil.isEmpty(headerProperty.getValue().trim())) {
				headerName = headerProperty.getValue().trim();
			}
		}
		if (switchEnabled) {
			String headerValue = request.getHeader(headerName);
			if (headerValue != null) {
				headerValue = headerValue.trim();
				if (IPUtil.isValidIPv4(headerValue) || IPUtil.isValidIPv6(headerValue)) {
					return headerValue;
				}
				LOGGER.log(Level.FINE, "Ignored remote IP header {0} with invalid value {1}", new Object[] { headerName, headerValue });
			}
		}
		return peerAddr;
	}

	public String getPath() {
		return path;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getURI() {
		return request.getRequestURI();
	}

	public String getURL() {
		StringBuffer url = request.getRequestURL();
		String queryString = request.getQueryString();
		return queryString == null ? url.toString() : url.append('?').append(queryString).toString();
	}

	public String getMethod() {
		return method != null ? method : request.getMethod();
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getReferer() {
		return request.getHeader(HEADER_REFERER);
	}

	public long getContentLengthFromHeader() {
		return request.getContentLengthLong();
	}

	public boolean isMultiPartRequest() {
		return hasContentType(MULTIPART_FORM_DATA);
	}

	private boolean isFormRequest() {
		return hasContentType(FORM_URLENCODED);
	}

	private boolean hasContentType(String mediaType) {
		String contentType = request.getContentType();
		return contentType != null && StringUtil.toLowerCase(contentType.trim()).startsWith(mediaType);
	}

	public boolean isWriteAPI() {
		String requestMethod = getMethod();
		return !HttpMethod.GET.name().equalsIgnoreCase(requestMethod) && !HttpMethod.HEAD.name().equalsIgnoreCase(requestMethod);
	}

	// --- Headers and cookies ---

	/**
	 * Every header with all its values, names matched ignoring case.
	 */
	public Map<String, String[]> getHeaderMap() {
		if (headers == null) {
			Map<String, String[]> collected = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			Enumeration<String> names = request.getHeaderNames();
			while (names != null && names.hasMoreElements()) {
				String name = names.nextElement();
				collected.put(name, Collections.list(request.getHeaders(name)).toArray(new String[0]));
			}
			headers = Collections.unmodifiableMap(collected);
		}
		return headers;
	}

	/**
	 * Cookie name to value; the first cookie of a name wins, as the most specific one comes first.
	 */
	public Map<String, String> getAllCookies() {
		if (cookies == null) {
			Map<String, String> collected = new LinkedHashMap<>();
			for (Map.Entry<String, String> cookie : request.getCookieList()) {
				collected.putIfAbsent(cookie.getKey(), cookie.getValue());
			}
			cookies = Collections.unmodifiableMap(collected);
		}
		return cookies;
	}

	public String getCookie(String name) {
		return getAllCookies().get(name);
	}

	// --- Parameters ---

	public Map<String, String[]> getQueryParameterMap() {
		if (queryParameters == null) {
			queryParameters = parseQueryString(request.getQueryString());
		}
		return queryParameters;
	}

	public String[] getQueryParameterValues(String paramName) {
		return getQueryParameterMap().get(paramName);
	}

	public String getQueryParameter(String paramName) {
		return first(getQueryParameterValues(paramName));
	}

	/**
	 * Reading it makes the container parse a form body.
	 */
	public Map<String, String[]> getBodyParameterMap() {
		if (bodyParameters == null) {
			Map<String, String[]> query = getQueryParameterMap();
			Map<String, String[]> collected = new LinkedHashMap<>();
			for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
				List<String> values = new ArrayList<>(Arrays.asList(entry.getValue()));
				String[] queryValues = query.get(entry.getKey());
				if (queryValues != null) {
					for (String queryValue : queryValues) {
						values.remove(queryValue);
					}
				}
				if (!values.isEmpty()) {
					collected.put(entry.getKey(), values.toArray(new String[0]));
				}
			}
			bodyParameters = collected;
		}
		return bodyParameters;
	}

	public String[] getBodyParameterValues(String paramName) {
		return getBodyParameterMap().get(paramName);
	}

	public String getBodyParameter(String paramName) {
		return first(getBodyParameterValues(paramName));
	}

	public void addParsedBodyParam(String paramName, String paramValue) {
		append(getBodyParameterMap(), paramName, paramValue);
		append(parameters(), paramName, paramValue);
	}

	private Map<String, String[]> parameters() {
		if (parameters == null) {
			parameters = new LinkedHashMap<>(request.getParameterMap());
		}
		return parameters;
	}

	/**
	 * The container's parameters plus those the agent parsed itself; what the application sees.
	 */
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters());
	}

	public String getParameter(String name) {
		return first(parameters().get(name));
	}

	public String[] getParameterValues(String name) {
		String[] values = parameters().get(name);
		return values == null ? null : values.clone();
	}

	/**
	 * Path parameters come from matching a configured path pattern, which this request has not
	 * been through; none are known.
	 */
	public Map<String, String[]> getPathParameterMap() {
		return Collections.emptyMap();
	}

	/**
	 * "a=1&b=x%20y&a=2&c" gives {a=[1,2], b=[x y], c=[""]}; a pair with an empty name or a broken
	 * escape is left out, as the container leaves it out.
	 */
	private static Map<String, String[]> parseQueryString(String queryString) {
		Map<String, String[]> parsed = new LinkedHashMap<>();
		if (queryString == null || queryString.isEmpty()) {
			return parsed;
		}
		for (String pair : queryString.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), CommonConstant.STD_CHARSET);
				String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), CommonConstant.STD_CHARSET);
				if (!name.isEmpty()) {
					append(parsed, name, value);
				}
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.FINE, "Query parameter skipped, invalid escape in {0}", pair);
			}
		}
		return parsed;
	}

	// --- Body ---

	/**
	 * The body as text in the request's encoding, read once and kept; null for a multipart body or
	 * when the application has already taken the body stream.
	 */
	public Object getRequestBody() throws IOException {
		if (body == null) {
			if (isMultiPartRequest() || bodyStreamTaken) {
				return null;
			}
			if (isFormRequest()) {
				body = encodeForm(getBodyParameterMap());
			} else {
				try (InputStream stream = request.getInputStream()) {
					body = stream.readAllBytes();
				}
			}
		}
		return new String(body, getBodyCharset());
	}

	/**
	 * The bytes the application reads in place of the container's body stream: the kept body, or
	 * a form body the container has parsed into parameters. Null means the application reads the
	 * container's stream itself, and from then on the agent no longer sees the body.
	 */
	public byte[] getBodyForApplication() {
		if (body == null && !bodyStreamTaken && isFormRequest() && bodyParameters != null) {
			body = encodeForm(bodyParameters);
		}
		if (body == null) {
			bodyStreamTaken = true;
		}
		return body;
	}

	private byte[] encodeForm(Map<String, String[]> formParameters) {
		Charset charset = getBodyCharset();
		StringBuilder encoded = new StringBuilder();
		for (Map.Entry<String, String[]> entry : formParameters.entrySet()) {
			for (String value : entry.getValue()) {
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				encoded.append(URLEncoder.encode(entry.getKey(), charset)).append('=').append(URLEncoder.encode(value, charset));
			}
		}
		return encoded.toString().getBytes(charset);
	}

	/**
	 * The request's character encoding, UTF-8 when it names none or one unknown here.
	 */
	public Charset getBodyCharset() {
		String encoding = request.getCharacterEncoding();
		if (encoding != null) {
			try {
				return Charset.forName(encoding);
			} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
				LOGGER.log(Level.FINE, "Unknown request encoding {0}, reading the body as UTF-8", encoding);
			}
		}
		return CommonConstant.STD_CHARSET;
	}

	// --- Uploaded files ---

	public Map<String, List<UploadedFileItem>> getParsedUploadedFiles() {
		return uploadedFiles == null ? Collections.<String, List<UploadedFileItem>>emptyMap() : uploadedFiles;
	}

	public void addParsedUploadedFile(String paramName, UploadedFileItem fileItem) {
		if (uploadedFiles == null) {
			uploadedFiles = new LinkedHashMap<>();
		}
		uploadedFiles.computeIfAbsent(paramName, name -> new ArrayList<>()).add(fileItem);
	}

	public void addValidatedUploadedFile(String paramName, UploadedFileItem fileItem) {
		validatedUploadedFiles.computeIfAbsent(paramName, name -> new ArrayList<>()).add(fileItem);
	}

	// --- What the checks recorded ---

	public void addValidatedHeader(String name) {
		validatedHeaders.add(name);
	}

	public boolean isValidatedHeader(String header) {
		return validatedHeaders.contains(header);
	}

	public void addValidatedCookie(String name) {
		validatedCookies.add(name);
	}

	public boolean isValidatedCookie(String cookie) {
		return validatedCookies.contains(cookie);
	}

	public void addValidatedQueryParam(String paramName) {
		validatedQueryParams.add(paramName);
	}

	public boolean isQueryParamValidated(String key) {
		return validatedQueryParams.contains(key);
	}

	public void addValidatedBodyParam(String paramName) {
		validatedBodyParams.add(paramName);
	}

	public boolean isBodyParamValidated(String key) {
		return validatedBodyParams.contains(key);
	}

	public void addValidatedParam(String paramName) {
		validatedParams.add(paramName);
	}

	// --- API, authentication and request identity ---

	public WAFAppAPI getAppAPI() {
		return appAPI;
	}

	public void setAppAPI(WAFAppAPI appApi) {
		this.appAPI = appApi;
	}

	public WAFPrincipal getRemoteUserPrincipal() {
		return principal;
	}

	public void setRemoteUserPrincipal(WAFPrincipal principal) {
		this.principal = principal;
	}

	public Token getAuthenticatedToken() {
		return authenticatedToken;
	}

	public void setAuthenticatedToken(Token authenticatedToken) {
		this.authenticatedToken = authenticatedToken;
	}

	public boolean isWebHttpAPI() {
		return authenticatedToken instanceof SessionToken;
	}

	/**
	 * With an agent-resolved user, whether its roles hold the role exactly; otherwise the
	 * container's own role check.
	 */
	public boolean isUserAuthorized(String roleName) {
		if (roleName == null) {
			return false;
		}
		if (principal instanceof UserPrincipal) {
			return ((UserPrincipal) principal).getRoles().contains(roleName);
		}
		return principal == null && request.isUserInRole(roleName);
	}

	public void setHIPVerified(boolean isHIPVerified) {
		this.hipVerified = isHIPVerified;
	}

	public boolean isHIPVerified() {
		return hipVerified;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public String toString() {
		return getMethod() + " " + path;
	}

	private static String first(String[] values) {
		return values == null || values.length == 0 ? null : values[0];
	}

	private static void append(Map<String, String[]> map, String name, String value) {
		String[] existing = map.get(name);
		if (existing == null) {
			map.put(name, new String[] { value });
		} else {
			String[] extended = Arrays.copyOf(existing, existing.length + 1);
			extended[existing.length] = value;
			map.put(name, extended);
		}
	}
}
