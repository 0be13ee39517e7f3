/*
 * Builds the JSON linkset served as an API catalog. Each context holds an anchor and a
 * service-desc array with one link, and that link carries an href to an OpenAPI document and the
 * OpenAPI JSON media type. The aggregate context anchors at the normalized base path root and
 * points to /zsec/openapi.json under it; a module context anchors at /<module>/ and points to
 * /zsec/<module>/openapi.json. When an origin is given, its trailing slash is trimmed and it is
 * prefixed to every anchor and href; otherwise paths stay relative. The write overloads serialize
 * the same objects to a stream as UTF-8.
 */
package com.zoho.security.apisecurity.openapi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the RFC 9727 ({@code /.well-known/api-catalog}) linkset document for the
 * APISecurity OpenAPI catalog. The catalog points to the aggregate {@code /zsec/openapi.json}
 * document; module-scoped catalogs add one {@code linkset} context per module.
 */
public final class APISecurityCatalogLinksetWriter {

	public static final String LINKSET_MEDIA_TYPE = "application/linkset+json";
	static final String PROFILE_URI = "https://www.rfc-editor.org/info/rfc9727";
	/**
	 * The value for a Content-Type header: the linkset media type with a profile parameter quoted
	 * around PROFILE_URI.
	 */
	public static final String CONTENT_TYPE_WITH_PROFILE =
			LINKSET_MEDIA_TYPE + "; profile=\"" + PROFILE_URI + "\"";

	private static final String REL_SERVICE_DESC = "service-desc";
	private static final String OAS_MEDIA_TYPE = "application/vnd.oai.openapi+json";
	private static final String OPENAPI_SUFFIX = "/openapi.json";

	private APISecurityCatalogLinksetWriter() {
		// no instances
	}

	/**
	 * Builds the single aggregate context in the same shape that buildServiceDescContext produces
	 * for the multi-context overloads.
	 */
	public static JSONObject buildLinkset(String requestOrigin, String basePath) {
		String root = buildAnchor(requestOrigin, basePath);
		String openapi = buildOpenapiHref(requestOrigin, basePath);

		JSONObject serviceDesc = new JSONObject();
		serviceDesc.put("href", openapi);
		serviceDesc.put("type", OAS_MEDIA_TYPE);

		JSONObject linksetEntry = new JSONObject();
		linksetEntry.put("anchor", root);
		linksetEntry.put("service-desc", new JSONArray().put(serviceDesc));

		JSONObject doc = new JSONObject();
		doc.put("linkset", new JSONArray().put(linksetEntry));
		return doc;
	}

	public static JSONObject buildLinkset(String basePath) {
		return buildLinkset(null, basePath);
	}

	public static void write(String requestOrigin, String basePath, OutputStream out) throws IOException {
		// The stream is written to but never flushed or closed here; the caller keeps ownership of
		// it.
		out.write(buildLinkset(requestOrigin, basePath).toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void write(String basePath, OutputStream out) throws IOException {
		write(null, basePath, out);
	}

	/** The {@code service-desc} {@code href} of the aggregate {@code /zsec/openapi.json} document. */
	public static String buildOpenapiHref(String requestOrigin, String basePath) {
		String bp = normalizeBasePath(basePath);
		// A base path of "/api/" gives "/api/zsec/openapi.json", and a null or "/" base path gives
		// "/zsec/openapi.json".
		String path = bp + "/zsec" + OPENAPI_SUFFIX;
		if (!hasOrigin(requestOrigin)) {
			return path;
		}
		return normalizeOrigin(requestOrigin) + path;
	}

	/** {@link #buildOpenapiHref(String, String)} with null (path-only) origin. */
	public static String buildOpenapiHref(String basePath) {
		return buildOpenapiHref(null, basePath);
	}

	/**
	 * Normalized root path for the base path, always ending in {@code /}; {@code /} when the base path
	 * is empty or the root.
	 */
	public static String normalizeRoot(String basePath) {
		// "/api" and "/api/" both give "/api/"; only the root case avoids a doubled slash.
		String bp = normalizeBasePath(basePath);
		if (bp.isEmpty()) {
			return "/";
		}
		return bp + "/";
	}

	/**
	 * Builds the catalog with the aggregate context followed by one context per non-empty module id.
	 */
	public static JSONObject buildLinkset(String requestOrigin, String basePath, Set<String> moduleIds) {
		return buildLinkset(requestOrigin, basePath, true, moduleIds);
	}

	public static JSONObject buildLinkset(String requestOrigin, String basePath, boolean includeAggregate,
			Set<String> moduleIds) {
		JSONArray linkset = new JSONArray();
		// With includeAggregate false and no module ids, the result is a linkset holding an empty
		// array.
		if (includeAggregate) {
			String anchor = buildAnchor(requestOrigin, basePath);
			String openapi = buildOpenapiHref(requestOrigin, basePath);
			linkset.put(buildServiceDescContext(anchor, openapi));
		}
		if (moduleIds != null) {
			String bp = normalizeBasePath(basePath);
			// The origin and base path are normalized once and shared by every module context.
			String origin = hasOrigin(requestOrigin) ? normalizeOrigin(requestOrigin) : "";
			for (String mid : moduleIds) {
				if (mid == null || mid.isEmpty()) {
					continue;
				}
				// With base path "/api" and module "crm", the anchor is "/api/crm/" and the href
				// is "/api/zsec/crm/openapi.json"; contexts follow the set's iteration order.
				String anchor = origin + bp + "/" + mid + "/";
				String openapi = origin + bp + "/zsec/" + mid + "/openapi.json";
				linkset.put(buildServiceDescContext(anchor, openapi));
			}
		}
		JSONObject doc = new JSONObject();
		doc.put("linkset", linkset);
		return doc;
	}

	public static void write(String requestOrigin, String basePath, Set<String> moduleIds, OutputStream out)
			throws IOException {
		write(requestOrigin, basePath, true, moduleIds, out);
	}

	public static void write(String requestOrigin, String basePath, boolean includeAggregate, Set<String> moduleIds,
			OutputStream out) throws IOException {
		out.write(buildLinkset(requestOrigin, basePath, includeAggregate, moduleIds)
				.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject buildServiceDescContext(String anchor, String href) {
		JSONObject serviceDesc = new JSONObject();
		serviceDesc.put("href", href);
		serviceDesc.put("type", OAS_MEDIA_TYPE);

		JSONObject linksetEntry = new JSONObject();
		linksetEntry.put("anchor", anchor);
		linksetEntry.put("service-desc", new JSONArray().put(serviceDesc));
		return linksetEntry;
	}

	private static String buildAnchor(String requestOrigin, String basePath) {
		String root = normalizeRoot(basePath);
		if (!hasOrigin(requestOrigin)) {
			return root;
		}
		return normalizeOrigin(requestOrigin) + root;
	}

	static String normalizeBasePath(String basePath) {
		// Exactly one trailing slash is removed, so "/api//" becomes "/api/"; no leading slash is
		// added, so "api" stays relative.
		if (basePath == null || basePath.isEmpty() || "/".equals(basePath)) {
			return "";
		}
		if (basePath.endsWith("/")) {
			return basePath.substring(0, basePath.length() - 1);
		}
		return basePath;
	}

	private static String normalizeOrigin(String requestOrigin) {
		// As with base paths, only a single trailing slash is removed before the path is appended.
		return requestOrigin.endsWith("/")
				? requestOrigin.substring(0, requestOrigin.length() - 1)
				: requestOrigin;
	}

	private static boolean hasOrigin(String requestOrigin) {
		return requestOrigin != null && !requestOrigin.isEmpty();
	}
}
