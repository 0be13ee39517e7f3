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

	private SecurityUtil() {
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
	 * Validates a request against the URL rules of its context. The HTTP screening pipeline is not
	 * written yet, so every request is rejected with HTTP_REQUEST_VALIDATION_NOT_AVAILABLE.
	 */
	public static SecurityRequestWrapper getValidatedRequest(javax.servlet.http.HttpServletRequest request, Object response, boolean isAPIRequest) {
		throw new IAMSecurityException(SecurityFilter.HTTP_PIPELINE_UNAVAILABLE);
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
