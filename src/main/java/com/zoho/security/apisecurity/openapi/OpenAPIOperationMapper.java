/*
 * Builds one swagger Operation per HTTP API. It copies the name, summary, description, tags,
 * deprecation and external docs directly and asks the parameter, content, schema and security
 * collaborators for the parts they own. map fills the operation in a fixed sequence: responses are
 * built by mapResponses, and the security requirements are attached to the operation after that.
 * mapResponses can also be called on its own and always returns a non-empty responses object. The
 * mapper holds no state beyond its four collaborators.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.core.MediaType;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIResponse;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;
import com.zoho.security.util.StringUtil;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps one HTTP API to an OpenAPI {@link Operation} and builds its
 * {@link ApiResponses}, delegating parameters, content, security and schemas to
 * the collaborating mappers.
 */
final class OpenAPIOperationMapper {

    /**
     * All four collaborators are used by map without any null check, so each must be supplied.
     */
    private final OpenAPIParameterMapper parameterMapper;
    private final OpenAPIContentMapper contentMapper;
    private final OpenAPISecurityMapper securityMapper;
    private final OpenAPISchemaMapper schemaMapper;

    OpenAPIOperationMapper(OpenAPIParameterMapper parameterMapper, OpenAPIContentMapper contentMapper,
            OpenAPISecurityMapper securityMapper, OpenAPISchemaMapper schemaMapper) {
        this.parameterMapper = parameterMapper;
        this.contentMapper = contentMapper;
        this.securityMapper = securityMapper;
        this.schemaMapper = schemaMapper;
    }

    /**
     * The operation's effective tags: the api's contract tags, then — for an
     * API carrying a module — the module and the {@code module/subModule}
     * composite. Order-preserving and duplicate-free across both sources.
     */
    static List<String> buildEffectiveTags(HttpAPI api) {
        // A list with contains checks keeps first-seen order while dropping duplicates. For
        // example, tags [billing, admin] with module admin and subModule users give [billing,
        // admin, admin/users].
        List<String> tags = new ArrayList<>();
        for (String tag : api.getTags()) {
            if (!tags.contains(tag)) tags.add(tag);
        }
        String module = api.getModule();
        // Without a module, any subModule is ignored even if it is set.
        if (module == null || module.isEmpty()) return tags;
        if (!tags.contains(module)) tags.add(module);
        String subModule = api.getSubModule();
        if (subModule != null && !subModule.isEmpty()) {
            String composite = module + "/" + subModule;
            if (!tags.contains(composite)) tags.add(composite);
        }
        return tags;
    }

    /** Builds the operation for {@code api}, including responses. */
    Operation map(HttpAPI api) throws OpenAPIMappingException {
        Operation operation = new Operation();
        // The API name becomes the operationId unchanged; this method does not check it for
        // uniqueness across operations.
        operation.setOperationId(api.getName());
        StringUtil.setIfPresent(operation::setSummary, api.getSummary());
        // The schema mapper chooses between the inline description and the referenced one.
        StringUtil.setIfPresent(operation::setDescription,
                schemaMapper.description(api.getDescription(), api.getDescriptionRef()));
        // Tags: the contract tags plus the module hierarchy.
        List<String> effectiveTags = buildEffectiveTags(api);
        // An empty tag list leaves tags unset rather than writing an empty array.
        if (!effectiveTags.isEmpty()) {
            operation.setTags(effectiveTags);
        }
        if (api.isDeprecated()) {
            // Only true is written, so operations that are not deprecated leave the field absent.
            operation.setDeprecated(true);
        }
        if (api.getExternalDocs() != null) {
            operation.setExternalDocs(OpenAPISchemaMapper.externalDocs(
                    api.getExternalDocs().getUrl(), api.getExternalDocs().getDescription()));
        }

        List<Parameter> parameters = parameterMapper.map(api);
        if (!parameters.isEmpty()) operation.setParameters(parameters);

        RequestBody requestBody = contentMapper.map(api.getRequestBody());
        // A null result from the content mapper leaves requestBody absent.
        if (requestBody != null) operation.setRequestBody(requestBody);

        // Always set, because mapResponses never returns an empty object.
        operation.setResponses(mapResponses(api.getResponses()));

        // Security requirements from the authentication and authorization rules.
        securityMapper.map(operation, api.getAuthenticationRuleName(), api.getAuthorizationRuleName());

        return operation;
    }

    /**
     * Maps response definitions keyed by status; an empty map yields a single
     * minimal {@code default} entry so the required {@code responses} field is
     * always populated.
     */
    ApiResponses mapResponses(Map<String, HttpAPIResponse> responses) throws OpenAPIMappingException {
        ApiResponses mapped = new ApiResponses();
        // For example, an empty map yields {default: {description: Response}}.
        if (responses.isEmpty()) {
            ApiResponse defaultResponse = new ApiResponse();
            defaultResponse.setDescription("Response");
            mapped.addApiResponse("default", defaultResponse);
            return mapped;
        }
        // Entries are added in the input map's iteration order, and each status key is used as
        // given.
        for (Map.Entry<String, HttpAPIResponse> entry : responses.entrySet()) {
            HttpAPIResponse response = entry.getValue();
            ApiResponse responseObject = new ApiResponse();
            // OpenAPI requires a description on every response. A response with neither
            // a description nor a reference gets a neutral placeholder.
            String description = schemaMapper.description(response.getDescription(), response.getDescriptionRef());
            responseObject.setDescription(description != null ? description : "Response");
            // Header names from the contract become the header keys, and each schema is converted
            // by the content mapper.
            for (Map.Entry<String, Schema> header : response.getHeaders().entrySet()) {
                responseObject.addHeaderObject(header.getKey(), contentMapper.mapHeader(header.getValue()));
            }
            // Content is set whenever at least one media type is declared; if every media type
            // maps to null, an empty content object is still set.
            if (response.getContent() != null && !response.getContent().getMediaTypes().isEmpty()) {
                Content content = new Content();
                for (Map.Entry<MediaType, Schema> media : response.getContent().getMediaTypes().entrySet()) {
                    io.swagger.v3.oas.models.media.MediaType mediaTypeObject =
                            contentMapper.mapResponseMediaType(media.getValue());
                    if (mediaTypeObject != null) {
                        // The media type's mimeValue is the content key, and media types that map
                        // to null are skipped.
                        content.addMediaType(media.getKey().mimeValue(), mediaTypeObject);
                    }
                }
                responseObject.setContent(content);
            }
            mapped.addApiResponse(entry.getKey(), responseObject);
        }
        return mapped;
    }
}
