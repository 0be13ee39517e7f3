/*
 * One part of a multipart body: a required content Schema, an optional authored content type and
 * ordered per-part header schemas. Loading from configuration runs through Builder.builderFrom,
 * which checks the part description reference, builds the content through buildContent, and reads
 * headers whose names must be distinct. buildContent folds the part-level mandatory, deprecated
 * and description facets into the content and produces a FileSchema for a file part. getData
 * writes the part back out as a Part entry, writing file constraints as flat fields when the
 * content is a FileSchema.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single part of a {@code multipart/form-data} request body.
 *
 * <p>A part carries one {@link Schema} for its content plus per-part metadata:
 * the authored {@linkplain #getContentType() content type} and its own
 * {@linkplain #getHeaders() header} definitions. A file part's constraints
 * ({@code AllowEmpty}, {@code MaxSizeBytes}, {@code AllowedContentTypes},
 * {@code AllowedExtensions}, {@code DisallowedExtensions}, {@code FileScanPolicy})
 * are carried by its {@link FileSchema} content. The part-level
 * {@code description}, {@code deprecated} and {@code mandatory} facets are folded
 * into the content schema when the part is loaded.</p>
 *
 * <p>Instances are immutable.</p>
 */
public final class Part {

    /** Content schema of the part. */
    private final Schema content;

    /** Authored MIME type, or {@code null} when none was authored. */
    private final String contentType;

    /** Per-part headers keyed by definition name, or empty. */
    private final Map<String, Schema> headers;

    private Part(Builder b) throws APISecConfigInitializationException {
        // Content is required here as well as in builderFrom, so parts made through builder() or
        // of() are checked too.
        if(b.content == null) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Part content schema must not be null");
        }
        this.content = b.content;
        this.contentType = b.contentType;
        // Empty headers share the empty singleton; otherwise a read-only copy in declaration order
        // is kept.
        this.headers = b.headers.isEmpty() ? Collections.<String, Schema>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(b.headers));
    }

    /**
     * Loads a part from its configuration, checking references against the
     * declared schema, description, example and regex names.
     */
    public Part(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes,
            ConfigData configData) throws Exception {
        // The configuration constructor delegates to builderFrom and then to the validating
        // private constructor.
        this(Builder.builderFrom(schemas, descriptions, examples, regexes, configData));
    }

    /**
     * Builds a multipart part's content: the authored content shape or a
     * file shape, with the part-level mandatory/deprecated/description
     * facets folded into the content.
     */
    private static Schema buildContent(Set<String> schemas, Set<String> descriptions, Set<String> examples,
            Set<String> regexes, ConfigData contentData, ConfigData partConfig) throws Exception {
        // The content's own keywords are read first, so the part facets below can override or fill
        // them.
        Schema.Builder base = Schema.Builder.builderFrom(schemas, descriptions, examples, regexes, contentData);
        // A part facet set to true marks the content as well; otherwise the content's
        // own value stays. The part description applies only when the content has none.
        if(partConfig.get(SchemaConfigSchema.PART_MANDATORY).booleanValue()) {
            base.mandatory(true);
        }
        if(partConfig.get(SchemaConfigSchema.PART_DEPRECATED).booleanValue()) {
            base.deprecated(true);
        }
        // The part description is used only when the content configuration has none of its own.
        if(contentData.get(SchemaConfigSchema.DESCRIPTION) == null) {
            base.description(partConfig.get(SchemaConfigSchema.PART_DESCRIPTION));
        }
        // A file part yields a file schema built from the part's own fields.
        if(FileSchema.isFilePart(partConfig)) {
            return FileSchema.of(base, partConfig);
        }
        // Non-file parts finish as an ordinary schema from the content configuration.
        return Schema.finish(schemas, descriptions, examples, regexes, base, contentData);
    }

    /** @return a new {@link Builder} */
    public static Builder builder() {
        return new Builder();
    }

    /** Creates a part with a bare content schema. @return the part */
    public static Part of(Schema content) throws APISecConfigInitializationException {
        // The part has no content type and no headers; build still rejects a null content.
        Builder b = new Builder();
        b.content(content);
        return b.build();
    }

    /** @return the content schema */
    public Schema getContent() {
        return content;
    }

    /** @return the authored MIME type, or {@code null} */
    public String getContentType() {
        return contentType;
    }

    /** @return the per-part headers, or an empty map (immutable) */
    public Map<String, Schema> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // Example: content C with type text/plain prints as part[C,text/plain]; without a type, as
        // part[C].
        return "part[" + content + (contentType != null ? "," + contentType : "") + "]";
    }

    /**
     * Writes this part's elements ({@code name}, {@code content-type}, any file
     * constraints, {@code content}, the part-scoped headers) into a new
     * {@code Part} entry.
     *
     * @param name the part name (its content-map key)
     * @param formatter the format factory
     * @return the assembled {@code Part} entry data
     */
    public DataFormat<?> getData(String name, FormatFactory formatter) {
        DataFormat<?> data = formatter.newInstance(SchemaConfigSchema.PART.getAttributeName());
        data.put(SchemaConfigSchema.PART_NAME.getAttributeName(), name);
        // The content type is always written, including when it is null.
        data.put(SchemaConfigSchema.PART_CONTENT_TYPE.getAttributeName(), contentType);
        // A file part carries its constraints as fields of the part entry.
        if(content instanceof FileSchema) {
            writeFileConstraints(data, (FileSchema) content);
        }
        // The content schema is rendered under the same PART_CONTENT name it is read from.
        data.putChildViaFormat(SchemaConfigSchema.PART_CONTENT.getAttributeName(),
                content.getData(SchemaConfigSchema.PART_CONTENT.getAttributeName(), formatter));
        // Headers are written through the shared named-schema writer under PART_HEADERS and
        // PART_HEADER.
        Schema.writeNamedSchemas(data, SchemaConfigSchema.PART_HEADERS.getAttributeName(),
                SchemaConfigSchema.PART_HEADER.getAttributeName(), headers, formatter);
        return data;
    }

    /**
     * Joins values comma-separated (a single value as-is), or {@code null} when
     * there are none.
     */
    private static String joinValues(List<String> values) {
        // An empty list yields null rather than an empty string.
        if(values.isEmpty()) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for(String value : values) {
            // The separator goes before every value except the first: [png, jpg] gives "png,jpg",
            // and [png] gives "png".
            if(joined.length() > 0) {
                joined.append(',');
            }
            joined.append(value);
        }
        return joined.toString();
    }

    /**
     * Writes a file part's constraints as scalar fields. The size is written only
     * when a ceiling is set; lists are written comma-joined.
     */
    private static void writeFileConstraints(DataFormat<?> data, FileSchema fileSchema) {
        // A negative size means no ceiling and is not written; 0 is written as a real limit.
        if(fileSchema.getMaxSizeBytes() >= 0) {
            data.put(SchemaConfigSchema.MAX_SIZE_BYTES.getAttributeName(), fileSchema.getMaxSizeBytes());
        }
        data.put(SchemaConfigSchema.ALLOWED_CONTENT_TYPES.getAttributeName(),
                joinValues(fileSchema.getAllowedContentTypes()));
        data.put(SchemaConfigSchema.ALLOWED_EXTENSIONS.getAttributeName(),
                joinValues(fileSchema.getAllowedExtensions()));
        data.put(SchemaConfigSchema.DISALLOWED_EXTENSIONS.getAttributeName(),
                joinValues(fileSchema.getDisallowedExtensions()));
        // Only a disallowing `false` is written.
        if(!fileSchema.isAllowEmpty()) {
            data.put(SchemaConfigSchema.ALLOW_EMPTY.getAttributeName(), false);
        }
        // The scan policy name is written as returned, even when it is null.
        data.put(SchemaConfigSchema.FILE_SCAN_POLICY_NAME.getAttributeName(), fileSchema.getFileScanPolicyName());
    }

    /** Mutable builder for a {@link Part}. */
    public static final class Builder {
        static Builder builderFrom(Set<String> schemas, Set<String> descriptions, Set<String> examples,
                Set<String> regexes, ConfigData configData) throws Exception {
            // The content node is fetched first; a part without one fails before the description
            // check or any schema is built.
            ConfigData contentData = configData.get(SchemaConfigSchema.PART_CONTENT, d -> d);
            if(contentData == null) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Part content schema must not be null");
            }
            // The part description reference is checked against the declared description names
            // before the content is built.
            APIContractReferenceUtil.requireDeclared(descriptions,
                    configData.get(SchemaConfigSchema.PART_DESCRIPTION_REF),
                    APISecurityConfigurationSchema.DESCRIPTIONS.getAttributeName());
            // The part's own facets and file fields are read from the part node;
            // the content schema and headers from their nested nodes.
            Schema content = buildContent(schemas, descriptions, examples, regexes, contentData, configData);
            Builder b = new Builder();
            b.content(content);
            b.contentType(configData.get(SchemaConfigSchema.PART_CONTENT_TYPE));
            // Each PART_HEADER child is built with Schema.of, and requireDistinctNames checks the
            // resulting names under the header attribute name.
            b.headers(Schema.requireDistinctNames(
                    configData.get(SchemaConfigSchema.PART_HEADERS, d -> d)
                            .get(SchemaConfigSchema.PART_HEADER, (n, d) -> Schema.of(schemas, descriptions, examples, regexes, d)),
                    SchemaConfigSchema.PART_HEADER.getAttributeName()));
            return b;
        }

        /**
         * Required by build; it is left null until content is called.
         */
        private Schema content;
        /**
         * Optional; null means no type was authored.
         */
        private String contentType;
        /**
         * Ordered header schemas keyed by definition name.
         */
        private final Map<String, Schema> headers = new LinkedHashMap<>();

        /** Content schema. @return this builder */
        public Builder content(Schema val) {
            this.content = val;
            return this;
        }

        /** Explicit MIME type. @return this builder */
        public Builder contentType(String val) {
            this.contentType = val;
            return this;
        }

        /** Declares one part header. @return this builder */
        public Builder header(String name, Schema val) {
            // A repeated name replaces the earlier header but keeps its first position.
            headers.put(name, val);
            return this;
        }

        /** Declares the part headers, in iteration order. @return this builder */
        public Builder headers(Map<String, Schema> val) {
            if(val != null) {
                // A null map is ignored, so headers declared earlier are kept.
                headers.putAll(val);
            }
            return this;
        }

        /** Assembles the {@link Part}. */
        public Part build() throws APISecConfigInitializationException {
            // Content is validated and headers are copied here, so the builder can keep changing
            // afterwards.
            return new Part(this);
        }
    }
}
