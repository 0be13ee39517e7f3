/*
 * Holds an immutable link to outside documentation: a url plus an optional description. Instances
 * come from the Builder, whose build() rejects a null or empty url, or from a ConfigData record
 * that supplies both fields. getData writes both values as attributes of an element named after
 * the schema's external-docs attribute.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.core.config.ExternalDocsConfigSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

/**
 * A pointer to external documentation: a url and an optional description.
 */
public final class ExternalDocs {

    private final String url;
    private final String description;

    private ExternalDocs(Builder builder) {
        this.url = builder.url;
        this.description = builder.description;
    }

    /**
     * Goes straight to the private constructor, so the url check in Builder.build() is not applied
     * on this path and a missing url stays null.
     */
    public ExternalDocs(ConfigData configData) {
        this(Builder.builderFrom(configData));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return this.url;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        return "ExternalDocs[" + this.url + "]";
    }

    public DataFormat<?> getData(FormatFactory formatter) {
        DataFormat<?> result = formatter.newInstance(SchemaConfigSchema.EXTERNAL_DOCS.getAttributeName());
        result.put(ExternalDocsConfigSchema.URL.getAttributeName(), this.url);
        // The description is put even when it was never set and is null.
        result.put(ExternalDocsConfigSchema.DESCRIPTION.getAttributeName(), this.description);
        return result;
    }

    public static final class Builder {

        private String url;
        private String description;

        static Builder builderFrom(ConfigData configData) {
            Builder builder = new Builder();
            builder.url(configData.get(ExternalDocsConfigSchema.URL));
            builder.description(configData.get(ExternalDocsConfigSchema.DESCRIPTION));
            return builder;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public ExternalDocs build() throws APISecConfigInitializationException {
            // Throws with INVALID_VALUE for a null or empty url; a whitespace-only url passes, and
            // the description is never checked.
            if (this.url == null || this.url.isEmpty()) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "ExternalDocs url must not be null or empty");
            }
            return new ExternalDocs(this);
        }
    }
}
