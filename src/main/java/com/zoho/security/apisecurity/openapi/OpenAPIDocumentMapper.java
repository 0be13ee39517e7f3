/*
 * Builds one OpenAPI 3.1 document from a selection of the API security configuration. The
 * constructor wires the example, schema, security, parameter, content and operation mappers around
 * a single ConfigurationResolver, so all of them read the configuration through the same resolver.
 * map fills in the info, references every schema only for a select-all selection, maps the paths,
 * and only then lets the security mapper add components. OpenAPIDocHandler creates a new instance
 * for each document it maps.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIPathParam;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingErrorCode;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;
import com.zoho.security.util.StringUtil;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.SpecVersion;
import io.swagger.v3.oas.models.info.Info;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

final class OpenAPIDocumentMapper {

private static final Logger LOGGER = Logger.getLogger(OpenAPIDocumentMapper.class.getName());

private final APISecurityConfiguration configuration;

private final APISecurityConfigurationSelection selection;

private final String title;

private final OpenAPISecurityMapper securityMapper;

private final OpenAPISchemaMapper schemaMapper;

private final OpenAPIOperationMapper operationMapper;

private final OpenAPIExampleMapper exampleMapper;

/**
 * Read once from the configuration at construction and handed to mapComponents.
 */
private final boolean validateReferences;

/**
 * The resolver the mapper's schemas are built with; also used to check whether an operation declares
 * a split that OpenAPI has no style for.
 */
private final ConfigurationResolver splitResolver;

/**
 * Off by default: operations keyed by an action param are skipped unless keyActionParamOperations
 * is called before map.
 */
private boolean keyActionParamOperations;

/**
 * Returns this so the call can be chained before map, as mapForFleet does.
 */
OpenAPIDocumentMapper keyActionParamOperations() {
	keyActionParamOperations = true;
	return this;
}

OpenAPIDocumentMapper(APISecurityConfigurationSelection selection, String title) {
	this.selection = selection;
	this.configuration = selection.getConfiguration();
	this.title = title;
	this.validateReferences = configuration.isOASReferenceValidationEnabled();
	ConfigurationResolver resolver = new ConfigurationResolver(configuration);
	this.splitResolver = resolver;
	this.exampleMapper = new OpenAPIExampleMapper(resolver);
	this.schemaMapper = new OpenAPISchemaMapper(resolver, exampleMapper);
	this.securityMapper = new OpenAPISecurityMapper(configuration, schemaMapper, exampleMapper);
	this.operationMapper = new OpenAPIOperationMapper(new OpenAPIParameterMapper(schemaMapper, exampleMapper),
	new OpenAPIContentMapper(schemaMapper, exampleMapper), securityMapper, schemaMapper);
}


/**
 * Matches case-insensitively after trimming, so " get " gives GET; a null name, or one with no
 * HttpMethod constant, throws UNSUPPORTED_HTTP_METHOD carrying the path and the field "method".
 */
static PathItem.HttpMethod parseMethod(String method, String path) throws OpenAPIMappingException {
	if (method != null) {
		for (PathItem.HttpMethod candidate : PathItem.HttpMethod.values()) {
			if (candidate.name().equalsIgnoreCase(method.trim())) {
				return candidate;
			}
		}
	}
	throw new OpenAPIMappingException(OpenAPIMappingErrorCode.UNSUPPORTED_HTTP_METHOD,
	"Unsupported HTTP method: " + StringUtil.toUpperCase(method), path, "method");
}

OpenAPI map() throws OpenAPIMappingException {
	OpenAPI root = new OpenAPI();
	root.setSpecVersion(SpecVersion.V31);
	root.setOpenapi("3.1.0");
	
	Info info = new Info();
	info.setTitle(title);
	info.setVersion("1.0.0");
	root.setInfo(info);
	
	// Only a select-all selection references every schema in the configuration; narrower
	// selections skip this step.
	if (selection.isSelectAll()) {
		schemaMapper.referenceAll(configuration);
	}
	root.setPaths(mapPathsFromAPIs());
	securityMapper.mapComponents(root, validateReferences);
	
	return root;
}

Paths mapPathsFromAPIs() throws OpenAPIMappingException {
	Paths paths = new Paths();
	// Each API is checked in order: keyed by an action param while the flag is off, a catch-all
	// path param, an unsupported split, or a method already taken on the same path. Any hit logs a
	// warning and skips only that API.
	for (HttpAPI api : selection.getAPIs().values()) {
		if (api.getKey().getDeclaredActionParamName() != null && !keyActionParamOperations) {
			LOGGER.log(Level.WARNING,
			"OAS conversion: operation ''{0}'' is selected by the action param ''{1}'' and is not exported yet",
			new Object[] { api.getName(), api.getKey().getDeclaredActionParamName() });
			continue;
		}
		if (hasCatchAllParam(api)) {
			LOGGER.log(Level.WARNING,
			"OAS conversion: {0} {1} declares a catch-all path parameter, which OpenAPI path templating cannot express; the operation is omitted",
			new Object[] { api.getKey().getMethod(), api.getKey().getPath() });
			continue;
		}
		Optional<String> unsupportedSplit = OpenAPISplitStyle.unsupported(api, splitResolver);
		if (unsupportedSplit.isPresent()) {
			// OpenAPI has no style for this split; the operation is omitted.
			LOGGER.log(Level.WARNING,
			"OAS conversion: {0} {1} declares {2}, which OpenAPI has no style for; the operation is omitted",
			new Object[] { api.getKey().getMethod(), api.getKey().getPath(), unsupportedSplit.get() });
			continue;
		}
		String path = convertPath(api);
		if (api.getKey().getDeclaredActionParamName() != null) {
			// The action param becomes part of the path key, so "/api" with param "op" and value
			// "list" becomes "/api?op=list", and several operations with one method can share a
			// URL path.
			path = path + "?" + api.getKey().getDeclaredActionParamName() + "=" + api.getKey().getDeclaredActionParamValue();
		}
		PathItem pathItem = paths.computeIfAbsent(path, key -> new PathItem());
		PathItem.HttpMethod httpMethod = parseMethod(StringUtil.toLowerCase(api.getKey().getMethod()), path);
		// The first one wins, so the iteration order of getAPIs decides which duplicate is
		// exported.
		if (pathItem.readOperationsMap().containsKey(httpMethod)) {
			LOGGER.log(Level.WARNING,
			"OAS conversion: {0} {1} is declared by more than one operation; only the first is exported",
			new Object[] { httpMethod, path });
			continue;
		}
		// Tells the example mapper which path the following operation belongs to.
		exampleMapper.mappingAt(path);
		pathItem.operation(httpMethod, operationMapper.map(api));
	}
	// Cleared so that later use of the example mapper is not tied to the last mapped path.
	exampleMapper.mappingAt(null);
	return paths;
}

String convertPath(HttpAPI api) {
	String path = api.getKey().getPath();
	// A null or empty path maps to the root "/".
	return path == null || path.isEmpty() ? "/" : path;
}

static boolean hasCatchAllParam(HttpAPI api) {
	for (HttpAPIPathParam pathParam : api.getPathParams().values()) {
		if (pathParam.isCatchAll()) {
			return true;
		}
	}
	return false;
}

}
