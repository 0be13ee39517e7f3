/*
 * Turns the path parameters, query parameters, request headers and cookies of an HTTP API into one
 * flat list of swagger Parameters, in that order. Each entry goes through mapParameter, which asks
 * the schema mapper to resolve and track references and to supply the required flag, description,
 * schema and type. It then sets a serialization style for split values and passes the resolved
 * schema to the example mapper.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIPathParam;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingErrorCode;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;
import com.zoho.security.util.StringUtil;

import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps an operation's path, query, header and cookie parameters, carrying each
 * parameter's description, deprecation, examples and explicit serialization
 * style from its validation schema.
 */
final class OpenAPIParameterMapper {

    private final OpenAPISchemaMapper schemaMapper;
    private final OpenAPIExampleMapper exampleMapper;

    OpenAPIParameterMapper(OpenAPISchemaMapper schemaMapper, OpenAPIExampleMapper exampleMapper) {
        this.schemaMapper = schemaMapper;
        this.exampleMapper = exampleMapper;
    }

    /** Collects all parameter locations of {@code api} into a flat parameter list. */
    List<Parameter> map(HttpAPI api) throws OpenAPIMappingException {
        // Within each group, parameters follow the iteration order of the source map.
        List<Parameter> parameters = new ArrayList<>();
        for (Map.Entry<String, HttpAPIPathParam> entry : api.getPathParams().entrySet()) {
            // Path parameters wrap their schema in an HttpAPIPathParam, so the schema is unwrapped
            // here; the other groups map names directly to schemas.
            parameters.add(mapParameter(entry.getKey(), entry.getValue().getSchema(), "path"));
        }
        mapParameterMap(parameters, api.getQueryParams(), "query");
        mapParameterMap(parameters, api.getRequestHeaders(), "header");
        mapParameterMap(parameters, api.getCookies(), "cookie");
        return parameters;
    }

    void mapParameterMap(List<Parameter> target, Map<String, Schema> schemas, String location)
            throws OpenAPIMappingException {
        for (Map.Entry<String, Schema> entry : schemas.entrySet()) {
            target.add(mapParameter(entry.getKey(), entry.getValue(), location));
        }
    }

    /**
     * Maps one parameter of {@code location}. A parameter is required for a path
     * parameter (always) or any parameter whose schema is mandatory; otherwise
     * {@code required} is set to false.
     * <p>A schema that resolves to {@code null} yields a minimal {@code schema: {}}
     * instead of being dereferenced.
     */
    Parameter mapParameter(String name, Schema schema, String location) throws OpenAPIMappingException {
        // Resolves references of the schema and records them as used.
        Schema resolved = schemaMapper.resolveTargetAndTrackReferences(schema);
        Parameter mapped = new Parameter();
        mapped.setName(name);
        mapped.setIn(location);
        // Required comes from the unresolved schema, while deprecation, split and examples use the
        // resolved one. A non-path parameter that is not mandatory gets required set explicitly to
        // false.
        mapped.setRequired("path".equals(location) || schemaMapper.isMandatory(schema));
        if (resolved == null) {
            mapped.setSchema(OpenAPISchemaMapper.newSchema());
            return mapped;
        }
        // The description is carried on the parameter, not on its schema.
        StringUtil.setIfPresent(mapped::setDescription, schemaMapper.description(schema, resolved));
        if (resolved.isDeprecated()) mapped.setDeprecated(true);
        io.swagger.v3.oas.models.media.Schema<Object> parameterSchema =
                schemaMapper.map(schema.isRef() ? schema : resolved);
        // Clearing the schema description stops the text appearing twice, since it was already
        // copied onto the parameter.
        parameterSchema.setDescription(null);
        mapped.setSchema(parameterSchema);
        if (resolved.getSplit() != null) {
            char split = resolved.getSplit();
            // OpenAPISplitStyle.of looks up a style for this location and split character. A pair
            // with no style raises UNSUPPORTED_SPLIT instead of producing an unstyled parameter.
            mapped.setStyle(OpenAPISplitStyle.of(location, split)
                    .orElseThrow(() -> new OpenAPIMappingException(OpenAPIMappingErrorCode.UNSUPPORTED_SPLIT,
                        "No OpenAPI style splits a " + location + " parameter on '" + split + "'", null, location)));
            // With explode false, all values travel in one delimited occurrence instead of
            // repeated parameters.
            mapped.setExplode(false);
        }
        // Examples come from the resolved schema and are coerced to its OAS type.
        exampleMapper.map(mapped, resolved, schemaMapper.getType(resolved));
        return mapped;
    }

}
