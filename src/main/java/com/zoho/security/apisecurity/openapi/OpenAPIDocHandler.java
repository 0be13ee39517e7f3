/*
 * Serves the API security catalog over HTTP: it generates OpenAPI JSON from selections of the
 * configuration, streams documents the cache already holds, writes the well-known catalog linkset,
 * and renders the console and Swagger UI pages from classpath templates. Generation goes through
 * map, which builds a fresh OpenAPIDocumentMapper per call and titles it with resolveTitle.
 * Serving goes through writeDocument, which takes over and closes the stream the cache opens. The
 * cache gates serving: a handler built with only a configuration has no cache, so every document
 * endpoint answers 404 while generation still works. HTML pages are built by placeholder
 * substitution and sent under strict headers with a per-request CSP nonce.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.apisecurity.APISecurityCache;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingErrorCode;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.core.util.StreamUtil;
import com.zoho.security.util.constant.AppConstant;

import io.swagger.v3.core.util.Json31;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class OpenAPIDocHandler {
private static final Logger LOGGER = Logger.getLogger(OpenAPIDocHandler.class.getName());

private final AgentBroker agentBroker;
private final APISecurityConfiguration configuration;
private final APISecurityCache cache;

/**
 * Configuration-only form for generating documents; the broker and cache stay null, so isEnabled
 * is false and resolveTitle never consults an application name.
 */
public OpenAPIDocHandler(APISecurityConfiguration configuration) throws OpenAPIMappingException {
if (configuration == null) {
	throw new OpenAPIMappingException(OpenAPIMappingErrorCode.MISSING_CONFIGURATION,
	"Configuration must not be null", null, null);
}
	this.agentBroker = null;
	this.configuration = configuration;
	this.cache = null;
	
}

/**
 * Serving form: a non-null cache enables the document endpoints, and the broker supplies the
 * application name and context path.
 */
public OpenAPIDocHandler(AgentBroker agentBroker, APISecurityConfiguration configuration, APISecurityCache cache) {
	this.agentBroker = agentBroker;
	this.configuration = configuration;
	this.cache = cache;
}

/**
 * Resolves the OpenAPI document's {@code info.title}: the title override when present, otherwise the
 * application name, otherwise a fixed default title.
 */
String resolveTitle(String titleOverride) {
	// Example: an override of "Billing" wins; a null or "" override falls through, so a broker
	// name of "  Orders " yields "Orders", and a blank name yields the default. An override of
	// only spaces is not empty and is returned as is.
	if (titleOverride != null && !titleOverride.isEmpty()) {
		return titleOverride;
	}
	if (agentBroker != null) {
		String appName = agentBroker.getAgentBootConfig().getAppName();
		if (appName != null && !appName.trim().isEmpty()) {
			return appName.trim();
		}
	}
	return "API Security Catalog";
}

/**
 * Unlike generateAggregate, this never returns null: an empty selection still maps to a document
 * with no paths.
 */
public OpenAPI toOpenAPI() throws OpenAPIMappingException {
	return map(APISecurityConfigurationSelection.all(configuration));
}

public String generateAggregate() throws OpenAPIMappingException {
	return serialize(APISecurityConfigurationSelection.all(configuration));
}

public String generateExternal() throws OpenAPIMappingException {
	// This bypasses serialize, so an empty external selection still yields a pretty-printed
	// document rather than null.
	return Json31.pretty(map(APISecurityConfigurationSelection.external(configuration)));
}

public String generateMcpTool() throws OpenAPIMappingException {
	return serialize(APISecurityConfigurationSelection.mcpTools(configuration));
}

public String generateModule(String moduleId) throws OpenAPIMappingException {
	return serialize(APISecurityConfigurationSelection.module(configuration, moduleId));
}

/**
 * Maps the selection to an {@link OpenAPI} document titled by {@link #resolveTitle(String)}.
 */
OpenAPI map(APISecurityConfigurationSelection selection) throws OpenAPIMappingException {
	// The selection's title override is passed through resolveTitle, so an absent override falls
	// back to the application name or the default title.
	return map(selection, resolveTitle(selection.getTitleOverride()));
}

/**
 * Maps the selection to an {@link OpenAPI} document with the given title.
 */
OpenAPI map(APISecurityConfigurationSelection selection, String title) throws OpenAPIMappingException {
	return new OpenAPIDocumentMapper(selection, title).map();
}

/**
 * Maps the selection like {@link #map(APISecurityConfigurationSelection, String)} but also exports the
 * operations selected by an action param.
 */
OpenAPI mapForFleet(APISecurityConfigurationSelection selection, String title) throws OpenAPIMappingException {
	// The flag makes mapPathsFromAPIs export operations keyed by an action param under a
	// query-suffixed path instead of skipping them.
	return new OpenAPIDocumentMapper(selection, title).keyActionParamOperations().map();
}

/** Maps the selection and pretty-prints it, or returns {@code null} for an empty selection. */
private String serialize(APISecurityConfigurationSelection selection) throws OpenAPIMappingException {
	// An empty selection produces no JSON at all rather than a document with no paths.
	if (selection.isEmpty()) {
		return null;
	}
	return Json31.pretty(map(selection));
}


public APISecurityCache getCache() {
	return cache;
}


public boolean isEnabled() {
	// Only the three-argument constructor with a non-null cache turns serving on.
	return cache != null;
}

/**
 * Serves the public OpenAPI document. Answers 404 unless the well-known catalog is enabled. With
 * {@code OAUTH_ONLY} external exposure the external document is served instead of the aggregate one.
 */
public void writePublicOAS(HttpResponseDefinition response) throws IOException {
	if (!isPublished()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	if (configuration.getOASExternalExposure() == APISecurityConfiguration.OASExternalExposure.OAUTH_ONLY) {
		// Nothing to disclose publicly: answer 404 rather than an empty document.
		if (!hasPublicOperations()) {
			response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
			return;
		}
		// writeExternalOAS still answers 404 when there is no cache or the cache holds no external
		// document.
		writeExternalOAS(response);
		return;
	}
	writeAggregateOAS(response);
}

/**
 * Whether at least one operation is disclosed publicly: external exposure is {@code ALL}, or the
 * external selection is not empty.
 */
boolean hasPublicOperations() {
	// With ALL the answer is true without building anything; otherwise the external selection is
	// built on every call just to test it for emptiness.
	return configuration.getOASExternalExposure() == APISecurityConfiguration.OASExternalExposure.ALL
			|| !APISecurityConfigurationSelection.external(configuration).isEmpty();
}

/**
 * Whether the well-known catalog is enabled in the configuration.
 */
private boolean isPublished() {
	return configuration != null && configuration.isWellKnownCatalogEnabled();
}

/** The console pages only need the configuration to be available. */
private boolean isCatalogEnabled() {
	return configuration != null;
}

public void writeExternalOAS(HttpResponseDefinition response) throws IOException {
	// Checking the cache first makes a missing external document a plain 404; a null stream from
	// the open call becomes a 500 in writeDocument.
	if (!isEnabled() || !cache.hasExternalDocument()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	
	writeDocument(cache.openExternalOpenAPIDocument(), response, "external");
}

public void writeAggregateOAS(HttpResponseDefinition response) throws IOException {
	if (!isEnabled()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	writeDocument(cache.openAggregateOpenAPIDocument(), response, "aggregate");
}

public void writeMcpToolOAS(HttpResponseDefinition response) throws IOException {
	if (!isEnabled() || !cache.hasMcpToolDocument()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	
	writeDocument(cache.openMcpToolOpenAPIDocument(), response, "MCP tool");
}

public void writeModuleOAS(String moduleId, HttpResponseDefinition response) throws IOException {
	if (!isEnabled()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	// Module documents also need the well-known catalog enabled, unlike the aggregate, external
	// and MCP tool endpoints.
	if (!isPublished()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	
	// Unknown ids get a plain-text 404 with a reason, so only ids the cache lists are ever opened.
	if (!cache.getModuleIds().contains(moduleId)) {
		notFound(response, "Module not found in API security catalog: " + moduleId);
		return;
	}
	
	writeDocument(cache.openModuleOpenAPIDocument(moduleId), response, moduleId);
}

/**
 * Serves the RFC 9727 api-catalog linkset. A {@code HEAD} request gets the headers only.
 */
public void writeWellKnownCatalog(HttpAPIDefinition request, HttpResponseDefinition response) throws IOException {
	if (!isEnabled() || !isPublished()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	
	// The link target is the normalized context path, then the normalized request prefix, then the
	// well-known catalog URL; the same basePath is handed to the linkset writer so the header and
	// body agree.
	String contextPath = APISecurityCatalogLinksetWriter.normalizeBasePath(
			agentBroker == null ? null : agentBroker.getContextPath());
	String basePath = contextPath + APISecurityCatalogLinksetWriter.normalizeBasePath(request.getPathPrefix());
	String wellKnownPath = basePath + AppConstant.AGENT_SCOPED_URLS.API_SECURITY_WELL_KNOWN_CATALOG_URL.getUrl();
	String link = "<" + wellKnownPath + ">; rel=\"api-catalog\"; type=\"application/linkset+json\"";
	
	response.setContentType("application/linkset+json; profile=\"https://www.rfc-editor.org/info/rfc9727\";charset=UTF-8");
	response.setHeader("Link", link);
	response.setHeader("Cache-Control", "no-store");
	// Headers and the 200 status are set before the HEAD check, so HEAD and GET carry the same
	// headers.
	response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
	
	if ("HEAD".equalsIgnoreCase(request.getMethod())) {
		return;
	}
	
	Set<String> moduleIds = cache.getModuleIds();
	// The linkset gets the absolute origin of the request, the base path, whether any operation is
	// public, and the cached module ids.
	APISecurityCatalogLinksetWriter.write(
		requestOrigin(request), basePath,
		hasPublicOperations(), moduleIds, response.getOutputStream());
}

/**
 * Serves the API Security console page: the shell with its shared assets and fragments spliced in,
 * under strict headers with a fresh CSP nonce per request.
 */
public void writeApiSecurityConsole(HttpResponseDefinition response) throws IOException {
	if (!isCatalogEnabled()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	byte[] shell = readClasspathResourceFully("apisecurity/console-index.html");
	if (shell == null) {
		LOGGER.log(Level.WARNING, "API security console shell not found in classpath: {0}", "apisecurity/console-index.html");
		notFound(response, "API security console is not available");
		return;
	}
	String html = new String(shell, StandardCharsets.UTF_8);
	// Assets are spliced in before the nonce is substituted, so __CSP_NONCE__ placeholders inside
	// the spliced fragments also receive the nonce.
	html = spliceConsoleResource(html, "__SHARED_CSS__", "apisecurity/api-console.css");
	html = spliceConsoleResource(html, "__SHARED_JS__", "apisecurity/api-console.js");
	html = spliceConsoleResource(html, "__FRAGMENT_OPENAPI__", "apisecurity/openapi-console.html");
	html = spliceConsoleResource(html, "__FRAGMENT_MCP__", "apisecurity/mcp-console.html");
	html = spliceConsoleResource(html, "__MCP_REFERENCE__", "apisecurity/mcp-reference.html");
	// The application name and CSRF placeholders are left blank.
	html = html.replace("__APP_NAME__", "");
	html = html.replace("__CSRF_COOKIE__", "");
	html = html.replace("__CSRF_PARAM__", "");
	// The same nonce goes into the page and into the CSP header; if they differed, the browser
	// would block the inline scripts and styles.
	String nonce = generateCSPNonce();
	byte[] body = html.replace("__CSP_NONCE__", nonce).getBytes(StandardCharsets.UTF_8);
	// With 'none' for images, the console page may load no images at all.
	writeStrictPageHeaders(response, nonce, "'none'");
	response.getOutputStream().write(body);
}

/**
 * Serves the vendored Swagger UI page with its CSS and scripts inlined from the classpath.
 */
public void writeSwaggerUI(HttpResponseDefinition response) throws IOException {
	if (!isCatalogEnabled()) {
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
		return;
	}
	byte[] shell = readClasspathResourceFully("apisecurity/swagger/swagger.html");
	if (shell == null) {
		LOGGER.log(Level.WARNING, "Swagger UI shell not found in classpath: {0}", "apisecurity/swagger/swagger.html");
		notFound(response, "Swagger UI is not available");
		return;
	}
	ClassLoader loader = getClass().getClassLoader();
	// The three assets are opened together and closed by try-with-resources; if any is missing,
	// nothing has been written yet, so a 404 can still be sent.
	try (InputStream css = loader.getResourceAsStream("apisecurity/swagger/swagger-ui.css");
			InputStream bundleJS = loader.getResourceAsStream("apisecurity/swagger/swagger-ui-bundle.js");
			InputStream presetJS = loader.getResourceAsStream("apisecurity/swagger/swagger-ui-standalone-preset.js")) {
		if (css == null || bundleJS == null || presetJS == null) {
			LOGGER.log(Level.WARNING, "Swagger UI distribution is incomplete in classpath under {0}", "apisecurity/swagger/swagger-ui.css");
			notFound(response, "Swagger UI is not available");
			return;
		}
		String nonce = generateCSPNonce();
		// The nonce is substituted into the shell only; the streamed assets are copied verbatim
		// and never scanned.
		String html = new String(shell, StandardCharsets.UTF_8).replace("__CSP_NONCE__", nonce);
		// Swagger UI gets data: images allowed.
		writeStrictPageHeaders(response, nonce, "data:");
		OutputStream out = response.getOutputStream();
		// The cursor only moves forward, so the placeholders must appear in the order CSS, bundle,
		// preset. For a shell "A__SWAGGER_CSS__B__SWAGGER_BUNDLE_JS__C__SWAGGER_PRESET_JS__D" the
		// output is A, css, B, bundle, C, preset, and then the tail D.
		int cursor = 0;
		cursor = spliceAssetStream(html, cursor, "__SWAGGER_CSS__", css, out);
		cursor = spliceAssetStream(html, cursor, "__SWAGGER_BUNDLE_JS__", bundleJS, out);
		cursor = spliceAssetStream(html, cursor, "__SWAGGER_PRESET_JS__", presetJS, out);
		// Writes whatever follows the last placeholder that was matched, or the whole shell if
		// none matched.
		out.write(html.substring(cursor).getBytes(StandardCharsets.UTF_8));
	}
}

/** Copies the shell up to {@code placeholder}, streams {@code asset} into {@code out}, and returns the
 * cursor past the placeholder. A missing placeholder is logged and the cursor stays where it was. */
private static int spliceAssetStream(String shell, int cursor, String placeholder, InputStream asset, OutputStream out)
		throws IOException {
	// The search starts at the cursor, so shell text already written is never emitted again.
	// Example: with cursor 0 and a 16-character placeholder at index 40, this writes shell[0,40),
	// then the asset, and returns 56.
	int at = shell.indexOf(placeholder, cursor);
	if (at < 0) {
		LOGGER.log(Level.WARNING, "Swagger UI shell carries no {0} placeholder; the asset is not inlined", placeholder);
		// Nothing is written and the asset stream stays unread; the next splice searches from the
		// same cursor.
		return cursor;
	}
	out.write(shell.substring(cursor, at).getBytes(StandardCharsets.UTF_8));
	StreamUtil.copy(asset, out);
	return at + placeholder.length();
}

/** The console pages' shared strict headers: no-store caching, nosniff, no referrer, no framing, and a
 * {@code default-src 'none'} CSP that allows only nonced scripts and styles, same-origin connections and
 * the given {@code imgSrc}. */
private static void writeStrictPageHeaders(HttpResponseDefinition response, String nonce, String imgSrc) {
	// Status is set to OK here, so callers must finish any 404 decision before calling this and
	// write the body afterwards.
	response.setContentType("text/html;charset=UTF-8");
	response.setHeader("Cache-Control", "no-store");
	response.setHeader("X-Content-Type-Options", "nosniff");
	response.setHeader("Referrer-Policy", "no-referrer");
	response.setHeader("X-Frame-Options", "DENY");
	response.setHeader("Content-Security-Policy", "default-src 'none'; script-src 'nonce-" + nonce + "'; style-src 'nonce-" + nonce + "'; connect-src 'self'; img-src " + imgSrc + "; font-src 'none'; object-src 'none'; media-src 'none'; frame-src 'none'; worker-src 'none'; manifest-src 'none'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
	response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
}

/** CSP nonce: 128 bits from {@link SecureRandom}, Base64-encoded. */
private static String generateCSPNonce() {
	// 16 random bytes encode to 24 Base64 characters, padding included.
	SecureRandom random = new SecureRandom();
	byte[] bytes = new byte[16];
	random.nextBytes(bytes);
	return Base64.getEncoder().encodeToString(bytes);
}

/**
 * Inlines one console asset into the shell. A missing placeholder leaves the shell unchanged; a missing
 * classpath resource is logged and its placeholder is replaced with nothing.
 */
private String spliceConsoleResource(String html, String placeholder, String resource) throws IOException {
	// Checked first so an absent placeholder costs no classpath read.
	if (!html.contains(placeholder)) {
		return html;
	}
	byte[] bytes = readClasspathResourceFully(resource);
	if (bytes == null) {
		LOGGER.log(Level.WARNING, "API security console asset not found in classpath: {0}", resource);
	}
	// replace substitutes every occurrence of the placeholder, not only the first.
	return html.replace(placeholder, bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8));
}

/**
 * Returns null when the resource is absent, which callers turn into a 404 or an empty splice; the
 * stream is closed in both cases.
 */
private byte[] readClasspathResourceFully(String resourceName) throws IOException {
	try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName)) {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		StreamUtil.copy(in, buffer);
		return buffer.toByteArray();
	}
}

private void writeDocument(InputStream document, HttpResponseDefinition response, String documentName) throws IOException {
	// A null stream means the cache could not open the document; the caller gets a 500 with a
	// plain message.
	if (document == null) {
		LOGGER.log(Level.SEVERE, "The published ''{0}'' OpenAPI document is no longer available", documentName);
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.INTERNAL_SERVER_ERROR.getValue());
		response.getWriter().print("Failed to read the generated OpenAPI document");
		return;
	}
	// The method owns the stream it is given and closes it here, even when copying fails.
	try (InputStream open = document) {
		response.setContentType("application/vnd.oai.openapi+json;charset=UTF-8");
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
		StreamUtil.copy(open, response.getOutputStream());
	} catch (IOException unreadable) {
		LOGGER.log(Level.SEVERE, "Failed while streaming the ''{0}'' OpenAPI document: {1}", new Object[] { documentName, unreadable.getMessage() });
		throw unreadable;
	}
}

private static void notFound(HttpResponseDefinition response, String reason) throws IOException {
	// The status is set before the writer is obtained, so the plain-text reason goes out under
	// 404.
	response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
	response.setContentType("text/plain;charset=UTF-8");
	response.getWriter().print(reason);
}

private static String requestOrigin(HttpRequestDefinition request) {
	String scheme = request.getScheme();
	int port = request.getServerPort();
	boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80)
		|| ("https".equalsIgnoreCase(scheme) && port == 443);
	return scheme + "://" + request.getServerName() + (defaultPort || port <= 0 ? "" : ":" + port);
}
}
