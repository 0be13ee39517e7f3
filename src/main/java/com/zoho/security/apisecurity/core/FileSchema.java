/*
 * Describes an uploaded file part as a Schema plus the size, media-type, extension, empty-upload
 * and scan-policy settings carried for that part. There are two ways in: isFilePart decides from a
 * part's ConfigData whether any file setting is present, and of then wraps an existing
 * Schema.Builder with those settings; FileBuilder instead builds one from scratch with type STRING
 * and format binary preset. Every list is kept as a detached read-only copy or the shared empty
 * list, so getters never return null and later changes to a caller's collection have no effect.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.config.ConfigData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Recognised file-upload Part: a {@link Schema} with {@code type=STRING,
 * format="binary"} plus per-file-Part validation constraints.
 */
public final class FileSchema extends Schema {

    private final long maxSizeBytes;
    private final List<String> allowedContentTypes;
    private final List<String> allowedExtensions;
    private final List<String> disallowedExtensions;
    private final boolean allowEmpty;
    private final Schema filenameSchema;
    private final String fileScanPolicyName;

    /**
     * Null and empty inputs both map to the shared immutable empty list; anything else is copied
     * into a new list first. Example: a caller's list [pdf] cleared afterwards still leaves [pdf]
     * here.
     */
    private static List<String> immutableCopy(final Collection<String> values) {
        return values == null || values.isEmpty()
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(values));
    }

    private FileSchema(final Schema.Builder base,
            final long maxSizeBytes,
            final Collection<String> allowedContentTypes,
            final Collection<String> allowedExtensions,
            final Collection<String> disallowedExtensions,
            final boolean allowEmpty,
            final Schema filenameSchema,
            final String fileScanPolicyName) {
        // The base builder supplies every inherited Schema field; the file-specific lists are
        // copied again here, so a list never set on FileBuilder, still null, becomes an empty
        // list.
        super(base);
        this.maxSizeBytes = maxSizeBytes;
        this.allowedContentTypes = immutableCopy(allowedContentTypes);
        this.allowedExtensions = immutableCopy(allowedExtensions);
        this.disallowedExtensions = immutableCopy(disallowedExtensions);
        this.allowEmpty = allowEmpty;
        this.filenameSchema = filenameSchema;
        this.fileScanPolicyName = fileScanPolicyName;
    }

    /** Builds the recognised file Part from a content Schema and its file part config. */
    static FileSchema of(final Schema.Builder content, final ConfigData apiParam) {
        // Type and format come from the content builder as given rather than being forced to
        // binary, and filenameSchema is always null on this path. MAX_SIZE_BYTES and ALLOW_EMPTY
        // must yield non-null values because they are unboxed.
        return new FileSchema(content,
                apiParam.get(SchemaConfigSchema.MAX_SIZE_BYTES).longValue(),
                apiParam.get(SchemaConfigSchema.ALLOWED_CONTENT_TYPES),
                apiParam.get(SchemaConfigSchema.ALLOWED_EXTENSIONS),
                apiParam.get(SchemaConfigSchema.DISALLOWED_EXTENSIONS),
                apiParam.get(SchemaConfigSchema.ALLOW_EMPTY).booleanValue(),
                null,
                apiParam.get(SchemaConfigSchema.FILE_SCAN_POLICY_NAME));
    }

    /** True when a part config carries any file-Part signal (constraint or scan policy). */
    static boolean isFilePart(final ConfigData apiParam) {
        // Any one signal is enough. A max size of 0 counts while -1 does not; empty lists and a
        // null scan policy name add nothing. The list lookups must return non-null collections.
        return apiParam.get(SchemaConfigSchema.MAX_SIZE_BYTES).longValue() >= 0L
                || !apiParam.get(SchemaConfigSchema.ALLOWED_CONTENT_TYPES).isEmpty()
                || !apiParam.get(SchemaConfigSchema.ALLOWED_EXTENSIONS).isEmpty()
                || !apiParam.get(SchemaConfigSchema.DISALLOWED_EXTENSIONS).isEmpty()
                || apiParam.get(SchemaConfigSchema.FILE_SCAN_POLICY_NAME) != null;
    }

    public static FileBuilder fileBuilder() {
        return new FileBuilder();
    }

    /** Declared maximum byte size; -1 when not declared. */
    public long getMaxSizeBytes() {
        return this.maxSizeBytes;
    }

    /** Allowed media types. */
    public List<String> getAllowedContentTypes() {
        return this.allowedContentTypes;
    }

    public List<String> getAllowedExtensions() {
        return this.allowedExtensions;
    }

    public List<String> getDisallowedExtensions() {
        return this.disallowedExtensions;
    }

    /** Whether a zero-byte upload is accepted; the builder defaults to {@code true}. */
    public boolean isAllowEmpty() {
        return this.allowEmpty;
    }

    public Schema getFilenameSchema() {
        return this.filenameSchema;
    }

    public String getFileScanPolicyName() {
        return this.fileScanPolicyName;
    }

    @Override
    public String toString() {
        return "file-schema[maxBytes=" + this.maxSizeBytes + "]";
    }

    /** Fluent builder that exposes {@link Schema.Builder}'s setters with a fluent receiver
     *  and stamps {@code type=STRING, format="binary"} on the base, producing a
     *  {@link FileSchema}. */
    public static final class FileBuilder {
        /**
         * Created once per FileBuilder with type and format preset; the description, mandatory,
         * example and deprecated setters below write straight into it.
         */
        private final Schema.Builder base = Schema.builder()
                                                  .type(SchemaType.STRING)
                                                  .format("binary");
        /**
         * -1 is the not-declared marker that getMaxSizeBytes reports; isFilePart likewise ignores
         * negative sizes.
         */
        private long maxSizeBytes = -1L;
        private List<String> allowedContentTypes;
        private List<String> allowedExtensions;
        private List<String> disallowedExtensions;
        private boolean allowEmpty = true;
        private Schema filenameSchema;
        private String fileScanPolicyName;

        public FileBuilder maxSizeBytes(final long val) {
            this.maxSizeBytes = val;
            return this;
        }

        public FileBuilder allowedContentTypes(final Collection<String> val) {
            this.allowedContentTypes = FileSchema.immutableCopy(val);
            return this;
        }

        /**
         * A null array gives an empty list; otherwise the array is wrapped by Arrays.asList and
         * then copied, so later edits to the array are not seen.
         */
        public FileBuilder allowedContentTypes(final String[] val) {
            this.allowedContentTypes = val == null
                    ? Collections.<String>emptyList()
                    : FileSchema.immutableCopy(Arrays.asList(val));
            return this;
        }

        public FileBuilder allowedExtensions(final Collection<String> val) {
            this.allowedExtensions = FileSchema.immutableCopy(val);
            return this;
        }

        public FileBuilder allowedExtensions(final String[] val) {
            this.allowedExtensions = val == null
                    ? Collections.<String>emptyList()
                    : FileSchema.immutableCopy(Arrays.asList(val));
            return this;
        }

        public FileBuilder disallowedExtensions(final Collection<String> val) {
            this.disallowedExtensions = FileSchema.immutableCopy(val);
            return this;
        }

        public FileBuilder disallowedExtensions(final String[] val) {
            this.disallowedExtensions = val == null
                    ? Collections.<String>emptyList()
                    : FileSchema.immutableCopy(Arrays.asList(val));
            return this;
        }

        public FileBuilder allowEmpty(final boolean val) {
            this.allowEmpty = val;
            return this;
        }

        /**
         * Only FileBuilder can set a filename schema; the of factory always leaves it null.
         */
        public FileBuilder filenameSchema(final Schema val) {
            this.filenameSchema = val;
            return this;
        }

        public FileBuilder fileScanPolicyName(final String val) {
            this.fileScanPolicyName = val;
            return this;
        }

        public FileBuilder description(final String val) {
            this.base.description(val);
            return this;
        }

        public FileBuilder mandatory(final boolean val) {
            this.base.mandatory(val);
            return this;
        }

        public FileBuilder example(final String val) {
            this.base.example(val);
            return this;
        }

        public FileBuilder examples(final List<Example> val) {
            this.base.examples(val);
            return this;
        }

        public FileBuilder exampleRef(final String val) {
            this.base.exampleRef(val);
            return this;
        }

        public FileBuilder deprecated(final boolean val) {
            this.base.deprecated(val);
            return this;
        }

        public FileSchema build() {
            // No field is validated here: any maxSizeBytes, including negative values other than
            // -1, is stored unchanged.
            return new FileSchema(this.base, this.maxSizeBytes, this.allowedContentTypes,
                    this.allowedExtensions, this.disallowedExtensions, this.allowEmpty,
                    this.filenameSchema, this.fileScanPolicyName);
        }
    }
}
