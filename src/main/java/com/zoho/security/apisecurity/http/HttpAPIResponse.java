/*
 * Models one declared HTTP response: an optional description, a description reference, named
 * header schemas and an optional content schema. The public constructor goes through
 * Builder.builderFrom, which first validates the status selector, then checks the description
 * reference against the declared descriptions and builds the header and content schemas from
 * config. The status selector is not stored, so getData takes it again when writing the response
 * back out. Header maps keep their insertion order and are frozen when the response is built.
 */
package com.zoho.security.apisecurity.http;

import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.config.HttpAPIConfigSchema;
import com.zoho.security.apisecurity.http.config.HttpAPIResponseConfigSchema;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Declares one HTTP response for an {@link HttpAPI}.
 *
 * <p>Status selectors can be exact ({@code 404}), range ({@code 4XX}), or
 * {@code default}. Response headers and content are optional so a status can be
 * declared without a body.</p>
 */
public final class HttpAPIResponse {

    private final String description;
    private final Map<String, Schema> headers;
    private final Schema content;
    private final String descriptionRef;

    public HttpAPIResponse(Set<String> namedSchemas, Set<String> namedDescriptions, Set<String> namedExamples,
                           Set<String> namedRegex, String statusSelector, ConfigData config) throws Exception {
        this(Builder.builderFrom(namedSchemas, namedDescriptions, namedExamples, namedRegex, statusSelector, config));
    }

    private HttpAPIResponse(Builder builder) {
        this.description = builder.description;
        // Copying into a new LinkedHashMap before wrapping keeps the header order and stops later
        // changes to the builder's map from reaching this response; an empty map becomes the
        // shared empty map.
        this.headers = builder.headers.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.content = builder.content;
        this.descriptionRef = builder.descriptionRef;
    }

    public static Builder builder() {
        return new Builder();
    }

    public enum SelectorType {
        EXACT, RANGE, DEFAULT
    }

    /**
     * Resolves and validates a status selector.
     */
    public static SelectorType resolveType(String statusSelector) throws APISecConfigInitializationException {
        // Checked in order: "default" in any letter case, then three digits starting with 1 to 5
        // as exact (for example 404), then a digit 1 to 5 followed by uppercase XX as a range (for
        // example 4XX). Lowercase "4xx", "600" and null all fall through to the exception.
        if ("default".equalsIgnoreCase(statusSelector)) {
            return SelectorType.DEFAULT;
        }
        if (statusSelector != null && statusSelector.matches("[1-5][0-9][0-9]")) {
            return SelectorType.EXACT;
        }
        if (statusSelector != null && statusSelector.matches("[1-5]XX")) {
            return SelectorType.RANGE;
        }
        throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_RESPONSE,
                "Invalid response status selector: " + statusSelector);
    }

    public String getDescriptionRef() {
        return descriptionRef;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Schema> getHeaders() {
        return headers;
    }

    public Schema getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "response[" + description + "]";
    }

    public DataFormat<?> getData(String statusSelector, FormatFactory formatFactory) {
        DataFormat<?> responseData = formatFactory.newInstance(HttpAPIConfigSchema.RESPONSE.getAttributeName());
        responseData.put(HttpAPIResponseConfigSchema.STATUS_CODE.getAttributeName(), statusSelector);
        // A missing description is written as an empty string, while the description reference is
        // written unchanged.
        responseData.put(HttpAPIResponseConfigSchema.DESCRIPTION.getAttributeName(),
                description != null ? description : "");
        responseData.put(HttpAPIResponseConfigSchema.DESCRIPTION_REF.getAttributeName(), descriptionRef);
        Schema.writeNamedSchemas(responseData, HttpAPIResponseConfigSchema.HEADERS.getAttributeName(),
                HttpAPIResponseConfigSchema.HEADER.getAttributeName(), headers, formatFactory);
        // Content is optional, so a response without a body writes no content child.
        if (content != null) {
            responseData.putChildViaFormat(HttpAPIResponseConfigSchema.CONTENT.getAttributeName(),
                    content.getData(HttpAPIResponseConfigSchema.CONTENT.getAttributeName(), formatFactory));
        }
        return responseData;
    }

    public static final class Builder {
        private final Map<String, Schema> headers = new LinkedHashMap<>();
        private String description;
        private Schema content;
        private String descriptionRef;

        static Builder builderFrom(Set<String> namedSchemas, Set<String> namedDescriptions, Set<String> namedExamples,
                                   Set<String> namedRegex, String statusSelector, ConfigData config) throws Exception {
            // Called only for its validation: an invalid selector throws before any config is
            // read, and the returned type is discarded.
            resolveType(statusSelector);
            Builder builder = new Builder();
            builder.description(config.get(HttpAPIResponseConfigSchema.DESCRIPTION));
            String descriptionRef = config.get(HttpAPIResponseConfigSchema.DESCRIPTION_REF);
            // The reference is checked against namedDescriptions through requireDeclared before it
            // is stored on the builder.
            APIContractReferenceUtil.requireDeclared(namedDescriptions, descriptionRef,
                    APISecurityConfigurationSchema.DESCRIPTIONS.getAttributeName());
            builder.descriptionRef(descriptionRef);
            // Each header config under HEADERS becomes a Schema built with the same named sets,
            // and the resulting map passes through requireDistinctNames before it reaches the
            // builder.
            builder.headers(Schema.requireDistinctNames(
                    config.get(HttpAPIResponseConfigSchema.HEADERS, c -> c)
                            .get(HttpAPIResponseConfigSchema.HEADER,
                                    (headerName, headerConfig) -> Schema.of(namedSchemas, namedDescriptions,
                                            namedExamples, namedRegex, headerConfig)),
                    HttpAPIResponseConfigSchema.HEADER.getAttributeName()));
            // Content is parsed into a Schema with the same named sets used for the headers.
            builder.content(config.get(HttpAPIResponseConfigSchema.CONTENT,
                    c -> Schema.of(namedSchemas, namedDescriptions, namedExamples, namedRegex, c), null));
            return builder;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder descriptionRef(String descriptionRef) {
            this.descriptionRef = descriptionRef;
            return this;
        }

        public Builder header(String name, Schema schema) {
            // A repeated name replaces the earlier schema but keeps that name's original position
            // in the LinkedHashMap.
            headers.put(name, schema);
            return this;
        }

        public Builder headers(Map<String, Schema> headers) {
            if (headers != null) {
                // A null map is ignored, and entries are added to any headers already set through
                // header rather than replacing them.
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder content(Schema content) {
            this.content = content;
            return this;
        }

        public HttpAPIResponse build() {
            return new HttpAPIResponse(this);
        }
    }
}
