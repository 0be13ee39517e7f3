/*
 * Converts internal media-type payloads into swagger-core OpenAPI nodes: request bodies, request
 * and response media types, multipart part encodings, form split encodings and headers. map walks
 * a body's media types and builds each through mapMediaType, which relies on the schema mapper for
 * schemas and on the example mapper for examples. Form-encoded entries get split encodings
 * afterwards. Wherever properties, splits or flags are read, refs are first resolved through the
 * schema mapper's resolveTargetAndTrackReferences. A split that no OpenAPI style supports throws
 * OpenAPIMappingException, which aborts the whole mapping.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.core.MultipartSchema;
import com.zoho.security.apisecurity.core.Part;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingErrorCode;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;
import com.zoho.security.util.StringUtil;

import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.Map;

/**
 * Maps {@link com.zoho.security.apisecurity.core.MediaType media types}
 * (request bodies and their multipart parts, header content) to the OpenAPI
 * {@link RequestBody}/{@link MediaType}/{@link Header} nodes, layering the
 * multipart part encoding over the part schemas the
 * {@link OpenAPISchemaMapper} builds and delegating example attachment to the
 * {@link OpenAPIExampleMapper}.
 */
final class OpenAPIContentMapper {
	private final OpenAPISchemaMapper schemaMapper;
	private final OpenAPIExampleMapper exampleMapper;

	OpenAPIContentMapper(OpenAPISchemaMapper schemaMapper, OpenAPIExampleMapper exampleMapper) {
		this.schemaMapper = schemaMapper;
		this.exampleMapper = exampleMapper;
	}

	RequestBody map(com.zoho.security.apisecurity.core.Schema body) throws OpenAPIMappingException {
		// A null body or one with no media types yields null, so no request body is emitted; a
		// media type whose schema maps to null is left out of the content.
		if (body == null || body.getMediaTypes()
				.isEmpty()) {
			return null;
		}

		RequestBody requestBody = new RequestBody();
		StringUtil.setIfPresent(requestBody::setDescription, schemaMapper.description(body));
		Content content = new Content();
		for (Map.Entry<com.zoho.security.apisecurity.core.MediaType, com.zoho.security.apisecurity.core.Schema> entry : body
				.getMediaTypes()
				.entrySet()) {
			MediaType mediaTypeObject = mapRequestMediaType(entry.getValue());
			if (mediaTypeObject != null) {
				content.addMediaType(entry.getKey()
						.mimeValue(), mediaTypeObject);
			}
			// A form-encoded body also carries the encoding style of its split properties.
			if (mediaTypeObject != null
					&& entry.getKey() == com.zoho.security.apisecurity.core.MediaType.FORM_URLENCODED) {
				mapSplitEncoding(mediaTypeObject, entry.getValue());
			}
		}
		requestBody.setContent(content);
		// required is set only when mandatory and otherwise left unset rather than false.
		if (body.isMandatory()) {
			requestBody.setRequired(true);
		}
		return requestBody;
	}

	MediaType mapRequestMediaType(com.zoho.security.apisecurity.core.Schema payloadSchema)
			throws OpenAPIMappingException {
		return mapMediaType(payloadSchema, true);
	}

	MediaType mapResponseMediaType(com.zoho.security.apisecurity.core.Schema payloadSchema)
			throws OpenAPIMappingException {
		return mapMediaType(payloadSchema, false);
	}

	/**
	 * Shared media-type builder — the request and response media types differ
	 * only in that multipart Encoding is a request-side feature.
	 * <p>
	 * A multipart schema maps to an object whose properties are its parts;
	 * the examples are attached by the {@link OpenAPIExampleMapper}.
	 */
	private MediaType mapMediaType(com.zoho.security.apisecurity.core.Schema payloadSchema, boolean encodingAllowed)
			throws OpenAPIMappingException {
		// A null payload gives null, which map treats as skipping that media type.
		if (payloadSchema == null) {
			return null;
		}

		MediaType mediaType = new MediaType();
		if (payloadSchema instanceof MultipartSchema) {
			MultipartSchema multipart = ((MultipartSchema) payloadSchema);
			mediaType.setSchema(mapMultipartPayload(multipart));
			// Only the request side gets part encodings; a multipart response carries the part
			// schemas alone.
			if (encodingAllowed) {
				mapEncoding(mediaType, multipart);
			}
		} else {
			mediaType.setSchema(schemaMapper.map(payloadSchema));
		}
		// Examples are attached after the schema is set and receive the original payload schema,
		// multipart included, along with the type the schema mapper reports for it.
		exampleMapper.map(mediaType, payloadSchema, schemaMapper.getType(payloadSchema));
		return mediaType;
	}

	/**
	 * A multipart payload is an object schema whose properties are its parts,
	 * each part's content type set as its {@code contentMediaType}.
	 */
	Schema<Object> mapMultipartPayload(MultipartSchema multipart) throws OpenAPIMappingException {
		Schema<Object> objectSchema = OpenAPISchemaMapper.newSchema();
		OpenAPISchemaMapper.setSingleType(objectSchema, "object");
		for (Map.Entry<String, Part> entry : multipart.getParts()
				.entrySet()) {
			com.zoho.security.apisecurity.core.Schema partSchema = entry.getValue()
					.getContent();
			// Properties follow getParts iteration order, and each part is required exactly when
			// the schema mapper reports its content mandatory.
			Schema<Object> mappedPart = schemaMapper.map(partSchema);
			if (entry.getValue()
					.getContentType() != null) {
				mappedPart.setContentMediaType(entry.getValue()
						.getContentType());
			}
			objectSchema.addProperty(entry.getKey(), mappedPart);
			if (schemaMapper.isMandatory(partSchema)) {
				objectSchema.addRequiredItem(entry.getKey());
			}
		}
		return objectSchema;
	}

	/**
	 * Every part that declares a content type or headers gets an Encoding
	 * carrying the content type and one header per part header, in
	 * {@link Part#getHeaders()} order. Other parts get none.
	 */
	private void mapEncoding(MediaType mediaType, MultipartSchema multipart) throws OpenAPIMappingException {
		for (Map.Entry<String, Part> entry : multipart.getParts()
				.entrySet()) {
			Part part = entry.getValue();
			// A part with neither a content type nor headers is skipped, so an empty Encoding is
			// never added.
			if (part.getContentType() == null && part.getHeaders()
					.isEmpty()) {
				continue;
			}

			Encoding encoding = new Encoding();
			// The content type may be null here when only headers are declared; part headers go
			// through mapHeader, so they follow the same rules as other headers.
			encoding.setContentType(part.getContentType());
			for (Map.Entry<String, com.zoho.security.apisecurity.core.Schema> header : part.getHeaders()
					.entrySet()) {
				encoding.addHeader(header.getKey(), mapHeader(header.getValue()));
			}
			mediaType.addEncoding(entry.getKey(), encoding);
		}
	}

	/**
	 * Gives every property of a form-encoded object that declares a split a
	 * non-exploded Encoding in the query style for that split; a split no
	 * style supports is an error.
	 */
	private void mapSplitEncoding(MediaType mediaType, com.zoho.security.apisecurity.core.Schema payloadSchema)
			throws OpenAPIMappingException {
		// The body is resolved to reach its properties, and an unresolvable body adds nothing;
		// each property is resolved as well, so a split declared on a referenced schema still
		// counts.
		com.zoho.security.apisecurity.core.Schema payload = schemaMapper.resolveTargetAndTrackReferences(payloadSchema);
		if (payload == null) {
			return;
		}
		for (Map.Entry<String, com.zoho.security.apisecurity.core.Schema> property : payload.getProperties()
				.entrySet()) {
			com.zoho.security.apisecurity.core.Schema resolved = schemaMapper
					.resolveTargetAndTrackReferences(property.getValue());
			if (resolved == null) {
				continue;
			}
			if (resolved.getSplit() != null) {
				char split = resolved.getSplit();
				// The style is looked up for the query location; the error carries the property
				// key so the failing property can be identified.
				Parameter.StyleEnum style = OpenAPISplitStyle.of("query", split)
						.orElseThrow(() -> new OpenAPIMappingException(OpenAPIMappingErrorCode.UNSUPPORTED_SPLIT,
								"No OpenAPI style splits a form-encoded property on '" + split + "'", null,
								property.getKey()));
				Encoding encoding = new Encoding();
				// The Encoding style is taken from the parameter style's string form, and explode
				// is off so split values stay in one field.
				encoding.setStyle(Encoding.StyleEnum.fromString(style.toString()));
				encoding.setExplode(false);
				mediaType.addEncoding(property.getKey(), encoding);
			}
		}
	}

	/**
	 * The single header-binding vocabulary: {@code required}, {@code
	 * deprecated}, {@code description} and {@code style} at the wire node,
	 * constraints inside the schema.
	 */
	Header mapHeader(com.zoho.security.apisecurity.core.Schema schema) throws OpenAPIMappingException {
		com.zoho.security.apisecurity.core.Schema resolved = schemaMapper.resolveTargetAndTrackReferences(schema);
		Header headerObject = new Header();
		// An unresolvable schema still yields a header: optional, with an empty schema and no
		// description, style or examples.
		if (resolved == null) {
			headerObject.setRequired(false);
			headerObject.setSchema(OpenAPISchemaMapper.newSchema());
			return headerObject;
		}

		StringUtil.setIfPresent(headerObject::setDescription, schemaMapper.description(schema, resolved));
		// required is decided from the unresolved schema; the description is built from both the
		// unresolved and resolved forms.
		headerObject.setRequired(schemaMapper.isMandatory(schema));
		if (resolved.isDeprecated()) {
			headerObject.setDeprecated(true);
		}
		// The description lives on the header, not in its schema; a ref stays a ref.
		Schema<Object> headerSchema = schemaMapper.map(schema.isRef() ? schema : resolved);
		headerSchema.setDescription(null);
		headerObject.setSchema(headerSchema);
		// A split header uses the simple style, non-exploded; a split no style supports is an error.
		if (resolved.getSplit() != null) {
			char split = resolved.getSplit();
			// Any style OpenAPISplitStyle finds for the header location becomes SIMPLE; only
			// whether a style exists matters here.
			headerObject.setStyle(OpenAPISplitStyle.of("header", split)
					.map(style -> Header.StyleEnum.SIMPLE)
					.orElseThrow(() -> new OpenAPIMappingException(OpenAPIMappingErrorCode.UNSUPPORTED_SPLIT,
							"No OpenAPI style splits a header on '" + split + "'", null, "header")));
			headerObject.setExplode(false);
		}
		// Examples are attached last, from the resolved schema and its type.
		exampleMapper.map(headerObject, resolved, schemaMapper.getType(resolved));
		return headerObject;
	}
}
