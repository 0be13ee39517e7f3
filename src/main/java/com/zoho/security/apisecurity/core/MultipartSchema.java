/*
 * A Schema subtype for a multipart/form-data body whose content is an ordered, non-empty map of
 * named Parts. MultipartBuilder collects the parts and forwards a few common keywords to an
 * object-typed Schema.Builder. The constructor rejects a missing or empty part map, so every
 * instance holds at least one part. When the schema is written out, writeExtra asks each Part for
 * its entry data under its map key and wraps the entries in a parts/part wrapper.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link Schema} that declares a {@code multipart/form-data} request body: a set
 * of named {@linkplain Part parts}.
 *
 * <p>As a {@link Schema} subtype it participates wherever a schema may appear.</p>
 *
 * <p>Instances are immutable and constructed via {@link #multipartBuilder()}.</p>
 */
public final class MultipartSchema extends Schema {

    /** Named parts, in declaration order. */
    private final Map<String, Part> parts;

    private MultipartSchema(Schema.Builder base, Map<String, Part> parts) throws APISecConfigInitializationException {
        super(base);
        // Both null and empty are rejected with INVALID_VALUE before anything is stored, so no
        // multipart schema without parts is ever built.
        if(parts == null || parts.isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "MultipartSchema must declare at least one part");
        }
        // The defensive copy keeps declaration order and detaches the schema from the caller's
        // map.
        this.parts = Collections.unmodifiableMap(new LinkedHashMap<>(parts));
    }

    /**
     * Same validation as the builder path, for code that already holds a prepared base builder.
     */
    static MultipartSchema of(Schema.Builder base, Map<String, Part> parts) throws APISecConfigInitializationException {
        return new MultipartSchema(base, parts);
    }

    /** @return a new {@link MultipartBuilder} */
    public static MultipartBuilder multipartBuilder() {
        return new MultipartBuilder();
    }

    /** @return the named parts, in declaration order (immutable) */
    public Map<String, Part> getParts() {
        return parts;
    }

    @Override
    public String toString() {
        return "multipart-schema[parts=" + parts.keySet() + "]";
    }

    @Override
    void writeExtra(DataFormat<?> data, FormatFactory formatter) {
        // The entries keep the part declaration order.
        List<DataFormat> defs = new ArrayList<>(parts.size());
        for(Map.Entry<String, Part> entry : parts.entrySet()) {
            // The map key is passed in as the part name, because Part does not store its own name.
            defs.add(entry.getValue().getData(entry.getKey(), formatter));
        }
        // The part entries go under a wrapper named by PARTS, each element named by PART.
        APIContractDataUtil.putWrapper(data, SchemaConfigSchema.PARTS.getAttributeName(),
                SchemaConfigSchema.PART.getAttributeName(), defs, formatter);
    }

    /**
     * Mutable builder for a {@link MultipartSchema}. Forwards the common keywords
     * to its internal object-typed {@link Schema.Builder} base, separately from the
     * named {@link Part}s.
     */
    public static final class MultipartBuilder {
        /**
         * The base is preset to the object type, and only the keywords forwarded below are
         * exposed.
         */
        private final Schema.Builder base = Schema.builder().type(SchemaType.OBJECT);
        private final Map<String, Part> parts = new LinkedHashMap<>();

        /** Declares one named part. @return this builder */
        public MultipartBuilder part(String name, Part val) {
            // A repeated name replaces the earlier part but keeps its first position.
            parts.put(name, val);
            return this;
        }

        /** Declares the named parts, in iteration order. @return this builder */
        public MultipartBuilder parts(Map<String, Part> val) {
            if(val != null) {
                // A null map is ignored, so parts declared earlier are kept.
                parts.putAll(val);
            }
            return this;
        }

        /** Description keyword. @return this builder */
        public MultipartBuilder description(String val) {
            base.description(val);
            return this;
        }

        /** Mandatory keyword. @return this builder */
        public MultipartBuilder mandatory(boolean val) {
            base.mandatory(val);
            return this;
        }

        /** Inlined example keyword. @return this builder */
        public MultipartBuilder example(String val) {
            base.example(val);
            return this;
        }

        /** Externalized example-name keyword. @return this builder */
        public MultipartBuilder exampleRef(String val) {
            base.exampleRef(val);
            return this;
        }

        /** Deprecated keyword. @return this builder */
        public MultipartBuilder deprecated(boolean val) {
            base.deprecated(val);
            return this;
        }

        /** Assembles the {@link MultipartSchema}; requires at least one part. @return the schema */
        public MultipartSchema build() throws APISecConfigInitializationException {
            // Throws when no part was declared; the constructor copies the map, so the builder can
            // be reused.
            return new MultipartSchema(base, parts);
        }
    }
}
