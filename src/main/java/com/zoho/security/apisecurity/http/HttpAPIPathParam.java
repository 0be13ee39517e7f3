/*
 * Holds the validated contract for one path parameter: its schema, whether it is catch-all, and
 * how many segments it may span. Instances come only from Builder.build, either directly or
 * through of, which reads the schema, catch-all flag and max-segments from config. build requires
 * the schema to be present and mandatory, and allows max-segments only on catch-all parameters,
 * where it must be at least 2. getData and writeNamed turn parameters back into DataFormat output
 * and add the catch-all attributes only when the flag is set.
 */
package com.zoho.security.apisecurity.http;

import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.config.HttpAPIPathParamSchema;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for a path parameter used by an {@link HttpAPI}.
 */
public final class HttpAPIPathParam {

    private final Schema schema;
    private final boolean catchAll;
    private final int maxSegments;

    private HttpAPIPathParam(Builder builder) {
        this.schema = builder.schema;
        this.catchAll = builder.catchAll;
        // A non-catch-all parameter always spans exactly one segment. build has already rejected
        // any positive max-segments for it, so the builder default of -1, or an explicit 0,
        // becomes 1 here.
        this.maxSegments = builder.catchAll ? builder.maxSegments : 1;
    }

    /**
     * Builds a path-parameter contract from its schema config, including its catch-all and
     * max-segments settings.
     *
     * @param namedSchemas reusable schema definitions visible to this path parameter
     * @param namedDescriptions reusable descriptions kept for nested schema resolution
     * @param namedExamples reusable example names kept for nested schema resolution
     * @param namedRegex reusable named regex declarations for schema construction
     * @param config path parameter schema config
     * @return the fully populated path parameter
     * @throws Exception if schema construction or validation fails
     */
    public static HttpAPIPathParam of(Set<String> namedSchemas, Set<String> namedDescriptions, Set<String> namedExamples,
                                      Set<String> namedRegex, ConfigData config) throws Exception {
        Builder builder = HttpAPIPathParam.builder();
        // The schema is built from the same config object that also carries the catch-all and
        // max-segments attributes read below.
        builder.schema(Schema.of(namedSchemas, namedDescriptions, namedExamples, namedRegex, config));
        builder.catchAll(config.get(HttpAPIPathParamSchema.CATCH_ALL));
        builder.maxSegments(config.get(HttpAPIPathParamSchema.MAX_SEGMENTS));
        // Config values get no special treatment, so a catch-all config with max-segments below 2
        // fails in build just as a hand-built one would.
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Schema getSchema() {
        return schema;
    }

    public boolean isCatchAll() {
        return catchAll;
    }

    public int getMaxSegments() {
        return maxSegments;
    }

    /**
     * Starts from the schema's own output. For catch-all parameters it adds the flag and
     * max-segments so the written form carries both; non-catch-all output leaves them out, which
     * matches how build treats them as absent.
     */
    public DataFormat<?> getData(String name, FormatFactory formatFactory) {
        DataFormat<?> data = schema.getData(name, formatFactory);
        if (catchAll) {
            data.put(HttpAPIPathParamSchema.CATCH_ALL.getAttributeName(), Boolean.TRUE);
            data.put(HttpAPIPathParamSchema.MAX_SEGMENTS.getAttributeName(), maxSegments);
        }
        return data;
    }

    public static void writeNamed(DataFormat<?> apiData, String fieldName, String parentName,
                                  Map<String, HttpAPIPathParam> pathParameters, FormatFactory formatFactory) {
        // Each parameter is written under parentName with its map key added as the name attribute.
        // The map's iteration order sets the order of the entries, which are then wrapped together
        // under fieldName.
        List<DataFormat> entries = new ArrayList<>(pathParameters.size());
        for (Map.Entry<String, HttpAPIPathParam> entry : pathParameters.entrySet()) {
            DataFormat<?> data = entry.getValue().getData(parentName, formatFactory);
            data.put(SchemaConfigSchema.NAME.getAttributeName(), entry.getKey());
            entries.add(data);
        }
        APIContractDataUtil.putWrapper(apiData, fieldName, parentName, entries, formatFactory);
    }

    public static final class Builder {
        private Schema schema;
        private boolean catchAll;
        /**
         * -1 marks max-segments as unset. It passes the non-catch-all check, which only rejects
         * values above 0, but fails the catch-all check, which needs at least 2.
         */
        private int maxSegments = -1;

        public Builder schema(Schema schema) {
            this.schema = schema;
            return this;
        }

        public Builder catchAll(boolean catchAll) {
            this.catchAll = catchAll;
            return this;
        }

        public Builder maxSegments(int maxSegments) {
            this.maxSegments = maxSegments;
            return this;
        }

        public HttpAPIPathParam build() throws APISecConfigInitializationException {
            if (schema == null) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Path parameter must declare a schema");
            }
            // An optional path parameter is rejected even when every other setting is valid.
            if (!schema.isMandatory()) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Path parameter schema must be mandatory");
            }
            // For example, catchAll with maxSegments 1 fails here, while catchAll with 2 passes
            // and the constructor keeps 2.
            if (catchAll && maxSegments < 2) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Catch-all path parameter must declare max-segments greater than 1");
            }
            // A non-catch-all parameter with 0 or -1 passes, and one with 3 is rejected; the
            // constructor then stores 1 for any that pass.
            if (!catchAll && maxSegments > 0) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Only a catch-all path parameter may declare max-segments");
            }
            return new HttpAPIPathParam(this);
        }
    }
}
