/*
 * The request WAFFilter screens and passes down the chain: a servlet request wrapper that is also
 * the agent's HttpAPIDefinition, with a response (WAFResponseWrapper) that is both a servlet
 * response and the agent's HttpResponseDefinition.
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
 * The settings are read from the system configuration of the current API transaction; without
 * one, the defaults apply.
 */
package com.zoho.security.plugin.servlet;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.config.WAFConfigProperty;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.auth.SessionToken;
import com.zoho.security.api.auth.Token;
import com.zoho.security.api.auth.UserPrincipal;
import com.zoho.security.api.auth.WAFPrincipal;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.type.UploadedFileItem;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.IPUtil;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.constant.AppConstant;
import com.zoho.security.util.constant.CommonConstant;
import com.zoho.security.util.constant.ConfigPropertyConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WAFRequestWrapper extends HttpServletRequestWrapper implements HttpAPIDefinition {

	private static final Logger LOGGER = Logger.getLogger(WAFRequestWrapper.class.getName());

	private static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String HEADER_REFERER = "Referer";

	private final WAFResponseWrapper response;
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

	public WAFRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
		super(request);
		this.response = new WAFResponseWrapper(response);
		SystemFirewallConfiguration configuration = currentConfiguration();
		this.path = resolvePath(request, configuration);
		this.remoteAddr = resolveRemoteAddr(request, configuration);
	}

	private static SystemFirewallConfiguration currentConfiguration() {
		WAFAPITransaction transaction = ZSecTransaction.getAPITransaction();
		return transaction == null ? null : transaction.getSystemConfiguration();
	}

	private static String resolvePath(HttpServletRequest request, SystemFirewallConfiguration configuration) {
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

	private static String resolveRemoteAddr(HttpServletRequest request, SystemFirewallConfiguration configuration) {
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

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	@Override
	public String getURL() {
		StringBuffer url = getRequestURL();
		String queryString = getQueryString();
		return queryString == null ? url.toString() : url.append('?').append(queryString).toString();
	}

	@Override
	public String getURI() {
		return getRequestURI();
	}

	@Override
	public String getMethod() {
		return method != null ? method : super.getMethod();
	}

	@Override
	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public String getReferer() {
		return getHeader(HEADER_REFERER);
	}

	@Override
	public long getContentLengthFromHeader() {
		return getContentLengthLong();
	}

	@Override
	public boolean isMultiPartRequest() {
		return hasContentType(MULTIPART_FORM_DATA);
	}

	private boolean isFormRequest() {
		return hasContentType(FORM_URLENCODED);
	}

	private boolean hasContentType(String mediaType) {
		String contentType = getContentType();
		return contentType != null && StringUtil.toLowerCase(contentType.trim()).startsWith(mediaType);
	}

	@Override
	public boolean isWriteAPI() {
		String requestMethod = getMethod();
		return !HttpMethod.GET.name().equalsIgnoreCase(requestMethod) && !HttpMethod.HEAD.name().equalsIgnoreCase(requestMethod);
	}

	// --- Headers and cookies ---

	/**
	 * Every header with all its values, names matched ignoring case.
	 */
	@Override
	public Map<String, String[]> getHeaderMap() {
		if (headers == null) {
			Map<String, String[]> collected = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			Enumeration<String> names = getHeaderNames();
			while (names != null && names.hasMoreElements()) {
				String name = names.nextElement();
				collected.put(name, Collections.list(getHeaders(name)).toArray(new String[0]));
			}
			headers = Collections.unmodifiableMap(collected);
		}
		return headers;
	}

	@Override
	public Map<String, String[]> getParsedHeaderMap() {
		return getHeaderMap();
	}

	/**
	 * Cookie name to value; the first cookie of a name wins, as the most specific one comes first.
	 */
	@Override
	public Map<String, String> getAllCookies() {
		if (cookies == null) {
			Map<String, String> collected = new LinkedHashMap<>();
			Cookie[] requestCookies = getCookies();
			if (requestCookies != null) {
				for (Cookie cookie : requestCookies) {
					collected.putIfAbsent(cookie.getName(), cookie.getValue());
				}
			}
			cookies = Collections.unmodifiableMap(collected);
		}
		return cookies;
	}

	@Override
	public String getCookie(String name) {
		return getAllCookies().get(name);
	}

	@Override
	public Map<String, String> getParsedCookies() {
		return getAllCookies();
	}

	// --- Parameters ---

	@Override
	public Map<String, String[]> getQueryParameterMap() {
		if (queryParameters == null) {
			queryParameters = parseQueryString(super.getQueryString());
		}
		return queryParameters;
	}

	@Override
	public Map<String, String[]> getParsedQueryParameterMap() {
		return getQueryParameterMap();
	}

	@Override
	public String[] getQueryParameterValues(String paramName) {
		return getQueryParameterMap().get(paramName);
	}

	@Override
	public String getQueryParameter(String paramName) {
		return first(getQueryParameterValues(paramName));
	}

	@Override
	public String getParsedQueryString() {
		return getQueryString();
	}

	/**
	 * Reading it makes the container parse a form body.
	 */
	@Override
	public Map<String, String[]> getBodyParameterMap() {
		if (bodyParameters == null) {
			Map<String, String[]> query = getQueryParameterMap();
			Map<String, String[]> collected = new LinkedHashMap<>();
			for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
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

	@Override
	public Map<String, String[]> getParsedBodyParameterMap() {
		return getBodyParameterMap();
	}

	@Override
	public String[] getBodyParameterValues(String paramName) {
		return getBodyParameterMap().get(paramName);
	}

	@Override
	public String getBodyParameter(String paramName) {
		return first(getBodyParameterValues(paramName));
	}

	@Override
	public void addParsedBodyParam(String paramName, String paramValue) {
		append(getBodyParameterMap(), paramName, paramValue);
		append(parameters(), paramName, paramValue);
	}

	private Map<String, String[]> parameters() {
		if (parameters == null) {
			parameters = new LinkedHashMap<>(super.getParameterMap());
		}
		return parameters;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters());
	}

	@Override
	public Map<String, String[]> getParsedParameterMap() {
		return getParameterMap();
	}

	@Override
	public String getParameter(String name) {
		return first(parameters().get(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = parameters().get(name);
		return values == null ? null : values.clone();
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters().keySet());
	}

	/**
	 * Path parameters come from matching a configured path pattern, which this request has not
	 * been through; none are known.
	 */
	@Override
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
	@Override
	public Object getRequestBody() throws IOException {
		if (body == null) {
			if (isMultiPartRequest() || bodyStreamTaken) {
				return null;
			}
			if (isFormRequest()) {
				body = encodeForm(getBodyParameterMap());
			} else {
				try (ServletInputStream stream = super.getInputStream()) {
					body = stream.readAllBytes();
				}
			}
		}
		return new String(body, bodyCharset());
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (body == null && !bodyStreamTaken && isFormRequest() && bodyParameters != null) {
			body = encodeForm(bodyParameters);
		}
		if (body != null) {
			return new CachedBodyServletInputStream(body);
		}
		bodyStreamTaken = true;
		return super.getInputStream();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		if (body == null && !bodyStreamTaken && isFormRequest() && bodyParameters != null) {
			body = encodeForm(bodyParameters);
		}
		if (body != null) {
			return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), bodyCharset()));
		}
		bodyStreamTaken = true;
		return super.getReader();
	}

	private byte[] encodeForm(Map<String, String[]> formParameters) {
		Charset charset = bodyCharset();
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

	private Charset bodyCharset() {
		String encoding = getCharacterEncoding();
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

	@Override
	public Map<String, List<UploadedFileItem>> getParsedUploadedFiles() {
		return uploadedFiles == null ? Collections.<String, List<UploadedFileItem>>emptyMap() : uploadedFiles;
	}

	@Override
	public void addParsedUploadedFile(String paramName, UploadedFileItem fileItem) {
		if (uploadedFiles == null) {
			uploadedFiles = new LinkedHashMap<>();
		}
		uploadedFiles.computeIfAbsent(paramName, name -> new ArrayList<>()).add(fileItem);
	}

	@Override
	public void addValidatedUploadedFile(String paramName, UploadedFileItem fileItem) {
		validatedUploadedFiles.computeIfAbsent(paramName, name -> new ArrayList<>()).add(fileItem);
	}

	// --- What the checks recorded ---

	@Override
	public void addValidatedHeader(String name, String value) {
		validatedHeaders.add(name);
	}

	@Override
	public boolean isValidatedHeader(String header) {
		return validatedHeaders.contains(header);
	}

	@Override
	public void addValidatedCookie(String name, String value) {
		validatedCookies.add(name);
	}

	@Override
	public boolean isValidatedCookie(String cookie) {
		return validatedCookies.contains(cookie);
	}

	@Override
	public void addValidatedQueryParam(String paramName, String paramValue) {
		validatedQueryParams.add(paramName);
	}

	@Override
	public boolean isQueryParamValidated(String key) {
		return validatedQueryParams.contains(key);
	}

	@Override
	public void addValidatedBodyParam(String paramName, String paramValue) {
		validatedBodyParams.add(paramName);
	}

	@Override
	public boolean isBodyParamValidated(String key) {
		return validatedBodyParams.contains(key);
	}

	@Override
	public void addValidatedParam(String paramName, String paramValue) {
		validatedParams.add(paramName);
	}

	// --- API, authentication and request identity ---

	@Override
	public WAFAppAPI getAppAPI() {
		return appAPI;
	}

	@Override
	public void setAppAPI(WAFAppAPI appApi) {
		this.appAPI = appApi;
	}

	@Override
	public WAFPrincipal getRemoteUserPrincipal() {
		return principal;
	}

	public void setRemoteUserPrincipal(WAFPrincipal principal) {
		this.principal = principal;
	}

	@Override
	public Token getAuthenticatedToken() {
		return authenticatedToken;
	}

	public void setAuthenticatedToken(Token authenticatedToken) {
		this.authenticatedToken = authenticatedToken;
	}

	@Override
	public boolean isWebHttpAPI() {
		return authenticatedToken instanceof SessionToken;
	}

	/**
	 * With an agent-resolved user, whether its roles hold the role exactly; otherwise the
	 * container's own role check.
	 */
	@Override
	public boolean isUserAuthorized(String roleName) {
		if (roleName == null) {
			return false;
		}
		if (principal instanceof UserPrincipal) {
			return ((UserPrincipal) principal).getRoles().contains(roleName);
		}
		return principal == null && isUserInRole(roleName);
	}

	@Override
	public void setHIPVerified(boolean isHIPVerified) {
		this.hipVerified = isHIPVerified;
	}

	@Override
	public boolean isHIPVerified() {
		return hipVerified;
	}

	@Override
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getTraceId() {
		return traceId;
	}

	@Override
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public WAFResponseWrapper getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getMethod() + " " + path + "]";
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

	/**
	 * The response of a screened request, passed down the chain in place of the container's and
	 * written by the agent when it answers an agent URL itself.
	 */
	public static class WAFResponseWrapper extends HttpServletResponseWrapper implements HttpResponseDefinition {

		public WAFResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		@Override
		public String getHeaderValue(String name) {
			return getHeader(name);
		}
	}
}
