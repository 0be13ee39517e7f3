/*
 * Static helpers of the security filter: value checks, Base64 decoding, the hardened XML schema
 * factory used to validate security and catalog XML, regex matching for URL lookup, custom
 * attributes of security XML elements, and loading configured classes by name. Custom attributes
 * are the attributes an element's framework schema (SchemaRegistry) does not define; those written
 * without the "c-" prefix are still kept, and are reported through the CustomAttributeReport of
 * the SecurityFilterProperties.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.AgentBootConfigValue;
import com.zoho.security.agent.IntraDCSystemAuthenticator;
import com.zoho.security.agent.config.WAFConfigUtil;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.util.constant.AgentBootConfigurationConstant;
import com.zoho.security.util.wrapper.TimedPatternMatcherFactory;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public final class SecurityUtil {

	private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());

	/** Prefix of a custom attribute name. */
	static final String CUSTOM_ATTRIBUTE_PREFIX = "c-";

	/** The WAF's shared scheduler for periodic jobs; its one thread is a daemon, made on first use. */
	private static volatile java.util.concurrent.ScheduledExecutorService wafScheduler;

	private SecurityUtil() {
	}

	/**
	 * @return the request's path inside the application (the request URI without the context
	 *         path), or null when the request has no URI
	 */
	public static String getRequestPath(javax.servlet.http.HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (uri == null) {
			return null;
		}
		String contextPath = request.getContextPath();
		if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		return uri.isEmpty() ? "/" : uri;
	}

	/**
	 * Strips the first matching prefix of the uri.ignore.prefix list (comma separated), and with
	 * ignore.trailing.slash=true a trailing slash. With enable.uri.ignore.prefix.for.waf.url=true a
	 * prefix is stripped only when what remains is a WAF or agent URL.
	 */
	public static String ignoreURIPrefixAndTrailingSlash(String uri, SecurityFilterProperties sfp) {
		java.util.Properties properties = sfp.getSecurityProperties();
		String prefixes = properties.getProperty("uri.ignore.prefix");
		if (isValid(prefixes)) {
			boolean wafURLOnly = "true".equalsIgnoreCase(properties.getProperty("enable.uri.ignore.prefix.for.waf.url"));
			for (String prefix : prefixes.split(",")) {
				prefix = prefix.trim();
				if (!prefix.isEmpty() && !"/".equals(prefix) && uri.startsWith(prefix) && (uri.length() == prefix.length() || uri.charAt(prefix.length()) == '/')) {
					String stripped = uri.length() == prefix.length() ? "/" : uri.substring(prefix.length());
					if (!wafURLOnly || ZSecConstants.WAF_URLS.contains(stripped) || com.zoho.security.util.constant.AppConstant.AGENT_SCOPED_URLS.isAgentUrl(stripped)) {
						uri = stripped;
					}
					break;
				}
			}
		}
		if ("true".equalsIgnoreCase(properties.getProperty("ignore.trailing.slash")) && uri.length() > 1 && uri.endsWith("/")) {
			uri = uri.substring(0, uri.length() - 1);
		}
		return uri;
	}

	/** @return the shared scheduler that periodic WAF jobs (such as cache metrics logging) run on */
	public static java.util.concurrent.ScheduledExecutorService getWafScheduler() {
		java.util.concurrent.ScheduledExecutorService scheduler = wafScheduler;
		if (scheduler == null) {
			synchronized (SecurityUtil.class) {
				scheduler = wafScheduler;
				if (scheduler == null) {
					wafScheduler = scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
						Thread thread = new Thread(runnable, "waf-scheduler");
						thread.setDaemon(true);
						return thread;
					});
				}
			}
		}
		return scheduler;
	}

	/**
	 * @return {@code false} for null, a blank string, or an empty collection or map; {@code true}
	 *         for anything else
	 */
	public static boolean isValid(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			return !((String) value).trim().isEmpty();
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		}
		return true;
	}

	/**
	 * Splits the text on the delimiter (taken literally), trimming each item and dropping empty
	 * ones; null or blank text gives an empty list.
	 */
	public static java.util.List<String> getStringAsList(String value, String delimiter) {
		java.util.List<String> items = new java.util.ArrayList<>();
		if (!isValid(value)) {
			return items;
		}
		for (String item : value.split(Pattern.quote(delimiter))) {
			String trimmed = item.trim();
			if (!trimmed.isEmpty()) {
				items.add(trimmed);
			}
		}
		return items;
	}

	/**
	 * Decodes Base64 text, standard or URL-safe alphabet, ignoring line breaks and other
	 * whitespace (as in a MIME-wrapped data URI).
	 *
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static byte[] BASE64_DECODE(String encoded) {
		String compact = encoded.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
		return Base64.getDecoder().decode(compact);
	}

	/**
	 * A W3C XML Schema factory with secure processing and, unless {@code allowExternalAccess},
	 * no access to external DTDs or schemas referenced from inside a document.
	 *
	 * @param allowExternalAccess whether documents may pull external DTDs and schemas
	 * @param secureProcessing whether the JAXP secure-processing limits apply
	 * @return the factory, or {@code null} when the platform refuses one of the settings
	 */
	public static SchemaFactory createXMLSchemaFactory(boolean allowExternalAccess, boolean secureProcessing) {
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, secureProcessing);
			if (!allowExternalAccess) {
				factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			}
			return factory;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to create a secure XML schema factory: {0}", e.toString());
			return null;
		}
	}

	/**
	 * Whether the whole {@code value} matches {@code pattern}. A positive timeout or iteration
	 * limit bounds the match; a match that passes a bound counts as no match.
	 */
	public static boolean matchPattern(String value, Pattern pattern, int timeoutInMillis, int maxIterations) {
		if (value == null || pattern == null) {
			return false;
		}
		try {
			return TimedPatternMatcherFactory.matcher(pattern, value, timeoutInMillis, maxIterations).matches();
		} catch (TimedPatternMatcherFactory.PatternMatchLimitExceededException exceeded) {
			LOGGER.log(Level.WARNING, exceeded.getMessage());
			return false;
		}
	}

	/**
	 * The attributes of {@code element} that {@code schema} does not define, keyed by their
	 * declared name. One written without the {@code c-} prefix is kept as well, and is recorded in
	 * the custom-attribute report of {@code filterProps} when one is given.
	 */
	public static HashMap<String, String> resolveCustomAttributes(Element element, ConfigSchema schema, SecurityFilterProperties filterProps) {
		HashMap<String, String> custom = new HashMap<>();
		Set<String> frameworkNames = schema.getAttributeNames();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			String name = attribute.getName();
			if (frameworkNames.contains(name) || name.startsWith("xmlns")) {
				continue;
			}
			if (!name.startsWith(CUSTOM_ATTRIBUTE_PREFIX) && filterProps != null) {
				filterProps.getCustomAttributeReport().record(element.getTagName(), name, filterProps.isDevelopmentMode());
			}
			custom.put(name, attribute.getValue());
		}
		return custom;
	}

	/**
	 * The value of a custom attribute, looked up by its name with or without the {@code c-}
	 * prefix. A framework attribute name is never a custom attribute and gives {@code null}.
	 */
	public static String getCustomAttribute(Map<String, String> customAttributes, Set<String> frameworkAttributeNames, String name) {
		if (customAttributes == null || name == null) {
			return null;
		}
		if (frameworkAttributeNames != null && frameworkAttributeNames.contains(name)) {
			return null;
		}
		String value = customAttributes.get(name);
		if (value == null && !name.startsWith(CUSTOM_ATTRIBUTE_PREFIX)) {
			value = customAttributes.get(CUSTOM_ATTRIBUTE_PREFIX + name);
		}
		return value;
	}

	/**
	 * @return a fresh SystemAuth token for a call to the security server, signed with the intra-DC
	 *         key (Base64 PKCS#8 RSA) and algorithm of the system properties named like their
	 *         zsec.properties keys, for the app of system property zoho.security.app.name
	 * @throws Exception when no key is set or signing fails
	 */
	public static String sign() throws Exception {
		String key = System.getProperty(AgentBootConfigurationConstant.SYSTEMAUTH_INTRADC_PRIVATEKEY);
		if (!isValid(key)) {
			throw new WAFAgentException(WAFAgentErrorCode.SYSTEM_AUTH_KEY_NOT_CONFIGURED);
		}
		byte[] encoded = Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
		String algorithm = System.getProperty(AgentBootConfigurationConstant.SYSTEMAUTH_INTRADC_ALGORITHM, AgentBootConfigValue.SYSTEMAUTH_INTRADC_ALGORITHM_DV);
		return new IntraDCSystemAuthenticator(System.getProperty(AgentBootConfigurationConstant.ZSEC_APP_NAME), algorithm,
				KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)), false).getAuthToken();
	}

	/**
	 * Loads {@code className} and creates an instance with its public no-argument constructor.
	 *
	 * @throws Exception when the class cannot be loaded or instantiated, or is not a {@code type}
	 */
	public static <T> T loadAndInstantiate(String className, Class<T> type) throws Exception {
		return WAFConfigUtil.getClassInstance(className, type);
	}

	/** Name prefix of the temporary files the security filter writes for uploads. */
	static final String UPLOAD_TEMP_FILE_PREFIX = "zsec-upload-";
	/** System property: directory where uploaded files are kept while a request is screened. */
	static final String FILE_UPLOAD_DIR_PROPERTY = "zoho.security.file.upload.dir";
	private static final long OLD_TEMP_FILE_AGE_MILLIS = java.util.concurrent.TimeUnit.HOURS.toMillis(1);

	/**
	 * @return a namespace-aware XML document builder with external entities and DTDs disabled
	 */
	public static javax.xml.parsers.DocumentBuilder getDocumentBuilder() {
		try {
			return com.zoho.security.util.xml.DOMParserAPI.getDocumentBuilder();
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IllegalStateException("Unable to create a secure XML document builder", e);
		}
	}

	/**
	 * Deletes upload temp files (prefix zsec-upload-) older than an hour that an earlier run left in
	 * the JVM temp directory.
	 */
	public static void deleteUnClearedOldTempFiles() {
		deleteOldUploadFiles(new java.io.File(System.getProperty("java.io.tmpdir")));
	}

	/**
	 * Deletes upload temp files older than an hour left in the upload directory of system property
	 * zoho.security.file.upload.dir, when one is set.
	 */
	public static void deleteUnClearedTempFilesAtFileUploadDir() {
		String dir = System.getProperty(FILE_UPLOAD_DIR_PROPERTY);
		if (isValid(dir)) {
			deleteOldUploadFiles(new java.io.File(dir.trim()));
		}
	}

	/**
	 * @return a new, not yet created file of that name in the upload directory (system property
	 *         zoho.security.file.upload.dir, else the JVM temp directory)
	 */
	public static java.io.File createTempFile(TempFileName name) {
		String dir = System.getProperty(FILE_UPLOAD_DIR_PROPERTY);
		java.io.File parent = new java.io.File(isValid(dir) ? dir.trim() : System.getProperty("java.io.tmpdir"));
		parent.mkdirs();
		return new java.io.File(parent, name.toString());
	}

	/** Reads the whole stream as text in the charset and closes it. */
	public static String streamAsString(java.io.InputStream in, String charset) throws java.io.IOException {
		try (java.io.InputStream stream = in) {
			return new String(stream.readAllBytes(), charset);
		}
	}

	/**
	 * Streams an uploaded file into the temp file, updating the digest when one is given and
	 * counting the bytes on the request.
	 *
	 * @return the number of bytes written
	 * @throws IAMSecurityException FILE_SIZE_MORE_THAN_ALLOWED_SIZE once more than maxSizeInBytes
	 *             (when positive) arrive; the temp file is deleted
	 */
	public static long copy(java.io.InputStream in, byte[] buffer, long maxSizeInBytes, UploadFileRule rule, java.io.File target,
			String fieldName, String fileName, SecurityRequestWrapper request, java.security.MessageDigest md) throws java.io.IOException {
		long size = 0;
		boolean exceeded = false;
		try (java.io.InputStream stream = in; java.io.OutputStream out = new java.io.FileOutputStream(target)) {
			int read;
			while ((read = stream.read(buffer)) != -1) {
				size += read;
				if (maxSizeInBytes > 0 && size > maxSizeInBytes) {
					exceeded = true;
					break;
				}
				out.write(buffer, 0, read);
				if (md != null) {
					md.update(buffer, 0, read);
				}
			}
		}
		request.addUploadedFileSize(size);
		if (exceeded) {
			target.delete();
			throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", request.getLoggableRequestURI(), request.getRemoteAddr(),
					request.getLoggableHeader("Referer"), null, fileName, size, fieldName, rule);
		}
		return size;
	}

	/** @return the digest as lower-case hex */
	public static String getDigestString(java.security.MessageDigest md) {
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * @return the content type detected from the file's first bytes, else guessed from the file
	 *         name, else application/octet-stream
	 */
	public static String getMimeType(SecurityRequestWrapper request, java.io.File file, String fileName) {
		String type = null;
		try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file))) {
			type = java.net.URLConnection.guessContentTypeFromStream(in);
		} catch (java.io.IOException e) {
			LOGGER.log(Level.FINE, "Content type detection failed for {0}: {1}", new Object[] { fileName, e.getMessage() });
		}
		if (type == null && fileName != null) {
			type = java.net.URLConnection.guessContentTypeFromName(fileName);
		}
		return type != null ? type : "application/octet-stream";
	}

	/** @return property enable.request.payload.encryption of the context */
	public static boolean isRequestPayloadEncryptionEnabled(SecurityFilterProperties filterProps) {
		return filterProps != null && "true".equalsIgnoreCase(filterProps.getSecurityProperties().getProperty("enable.request.payload.encryption"));
	}

	/**
	 * @return the payload key the client sent (RSA-encrypted, Base64) decrypted with the private
	 *         key of property request.payload.encryption.private.key
	 */
	public static byte[] getPayloadEncryptionKey(SecurityRequestWrapper request, String encryptedKey) throws Exception {
		String privateKey = SecurityFilterProperties.getInstance(request).getSecurityProperties().getProperty("request.payload.encryption.private.key");
		if (!isValid(privateKey)) {
			throw new IAMSecurityException("PAYLOAD_ENCRYPTION_KEY_NOT_CONFIGURED");
		}
		return EncryptUtil.decryptEncryptionKey(encryptedKey, privateKey.trim());
	}

	private static void deleteOldUploadFiles(java.io.File dir) {
		java.io.File[] files = dir.listFiles((d, name) -> name.startsWith(UPLOAD_TEMP_FILE_PREFIX));
		if (files == null) {
			return;
		}
		long oldest = System.currentTimeMillis() - OLD_TEMP_FILE_AGE_MILLIS;
		for (java.io.File file : files) {
			if (file.isFile() && file.lastModified() < oldest && !file.delete()) {
				LOGGER.log(Level.WARNING, "Unable to delete the old upload temp file {0}", file.getAbsolutePath());
			}
		}
	}

	/**
	 * Validates a request against the URL rules of its context: the URL rule of the path (context
	 * path, ignored prefix and trailing slash removed), method and operation value is matched and
	 * the parameters are validated against it. A multipart body is parsed first unless the rule
	 * or filter parses it after authentication (or the application parses it offline).
	 *
	 * @return the wrapped request carrying its action rule, and the wrapped response (a detached
	 *         one when none is given) as attribute SecurityResponseWrapper
	 * @throws IAMSecurityException URL_RULE_NOT_CONFIGURED for an undeclared URL, or the reason a
	 *             parameter or upload fails its rule
	 */
	public static SecurityRequestWrapper getValidatedRequest(javax.servlet.http.HttpServletRequest request, Object response, boolean isAPIRequest) {
		com.zoho.security.eventfw.ExecutionTimer timer = com.zoho.security.eventfw.ExecutionTimer.startInstance();
		SecurityFilterProperties sfp = SecurityFilterProperties.getInstance(request);
		if (sfp == null) {
			throw new IAMSecurityException("SECURITY_CONFIGURATION_NOT_FOUND");
		}
		SecurityRequestWrapper wrapped = request instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) request : new SecurityRequestWrapper(request);
		String uri = wrapped.getRequestURI();
		String contextPath = wrapped.getContextPath();
		if (uri != null && isValid(contextPath) && !"/".equals(contextPath) && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		String path = ignoreURIPrefixAndTrailingSlash(uri, sfp);
		ActionRule actionRule = sfp.findActionRuleByQueryString(wrapped, path, wrapped.getQueryString()).orElseThrow(
				() -> new IAMSecurityException("URL_RULE_NOT_CONFIGURED", wrapped.getLoggableRequestURI(), wrapped.getRemoteAddr(), wrapped.getLoggableHeader("Referer")));
		wrapped.setURLActionRule(actionRule);
		com.zoho.security.agent.ZSecTransaction transaction = com.zoho.security.agent.ZSecTransaction.current();
		if (transaction != null) {
			// cleanup finds the wrapper (and its upload files) here even when validation fails
			transaction.setCurrentRequest(wrapped);
		}
		SecurityResponseWrapper wrappedResponse = response instanceof SecurityResponseWrapper ? (SecurityResponseWrapper) response
				: response instanceof javax.servlet.http.HttpServletResponse ? new SecurityResponseWrapper((javax.servlet.http.HttpServletResponse) response)
				: SecurityResponseWrapper.detached();
		wrapped.setAttribute(SecurityResponseWrapper.class.getName(), wrappedResponse);
		boolean uploadAfterAuthentication = actionRule.fileUploadAfterAuthentication() || sfp.fileUploadAfterAuthentication();
		if (wrapped.isMultipartRequest() && !actionRule.parseMultipartOffline()) {
			if (uploadAfterAuthentication) {
				// the parameters are validated with the body once the request is authenticated
				com.zoho.security.eventfw.pojos.log.ZSEC_PERFORMANCE_ANOMALY.pushUrlValidation(path, timer);
				return wrapped;
			}
			wrapped.initMultipartParams();
		}
		URLRule.validateParamsAndBody(wrapped, actionRule, sfp);
		com.zoho.security.eventfw.pojos.log.ZSEC_PERFORMANCE_ANOMALY.pushUrlValidation(path, timer);
		return wrapped;
	}

	/** @return the request the current security transaction screens, or null */
	public static javax.servlet.http.HttpServletRequest getCurrentRequest() {
		com.zoho.security.agent.ZSecTransaction transaction = com.zoho.security.agent.ZSecTransaction.current();
		return transaction == null ? null : transaction.getCurrentRequest();
	}

	/** Keeps the log view of the request on the current security transaction. */
	public static void setCurrentLogRequest(SecurityLogRequestWrapper logRequest) {
		com.zoho.security.agent.ZSecTransaction transaction = com.zoho.security.agent.ZSecTransaction.current();
		if (transaction != null) {
			transaction.setCurrentLogRequest(logRequest);
		}
	}

	/** Drops the request and its log view from the current security transaction. */
	public static void cleanUpThreadLocals() {
		com.zoho.security.agent.ZSecTransaction transaction = com.zoho.security.agent.ZSecTransaction.current();
		if (transaction != null) {
			transaction.setCurrentRequest(null);
			transaction.setCurrentLogRequest(null);
		}
	}

	/**
	 * @return the authentication provider registered under the name
	 * @throws IAMSecurityException AUTHENTICATION_PROVIDER_NOT_CONFIGURED when there is none
	 */
	public static com.zoho.security.api.auth.AuthenticationProvider getAuthenticationProviderFromRegistry(String name) {
		com.zoho.security.api.auth.AuthenticationProvider provider = com.zoho.security.api.auth.AuthenticationProviderRegistry.getAuthenticationProvider(name);
		if (provider == null) {
			throw new IAMSecurityException("AUTHENTICATION_PROVIDER_NOT_CONFIGURED");
		}
		return provider;
	}
}
