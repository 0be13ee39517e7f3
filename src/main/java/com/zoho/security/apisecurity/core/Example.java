/*
 * Holds one immutable example value with an optional name, created through the Builder or from a
 * ConfigData record whose VALUE attribute gives the text. Named entries sit in the configuration's
 * example registry and are resolved by ConfigurationResolver, while unnamed ones appear in a
 * schema's declared example list. getData writes an element named after the schema's example-entry
 * attribute, adding the name attribute only when a name is present and the value through
 * APIContractDataUtil.putLiteral.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.core.config.ExampleConfigSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;

/**
 * A reusable example, either unnamed or named.
 *
 * <p>A named {@code Example} is stored in the API security configuration's example registry and
 * referenced by schemas by name, like {@link Description}.
 */
public final class Example implements DataFormattable {

    private final String name;
    private final String value;

    private Example(Builder builder) {
        this.name = builder.name;
        this.value = builder.value;
    }

    /**
     * The name is supplied by the caller; configData contributes only the value.
     */
    public Example(String name, ConfigData configData) throws APISecConfigInitializationException {
        this(Builder.builderFrom(name, configData));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // An unnamed example prints as the bare value, a named one as name=value.
        return this.name != null ? (this.name + "=" + this.value) : this.value;
    }

    @Override
    public DataFormat<?> getData(FormatFactory formatter) {
        DataFormat<?> result = formatter.newInstance(SchemaConfigSchema.EXAMPLE_ENTRY.getAttributeName());
        if (this.name != null) {
            result.put(ExampleConfigSchema.NAME.getAttributeName(), this.name);
        }
        APIContractDataUtil.putLiteral(result, this.value);
        return result;
    }

    public static final class Builder {

        private String name;
        private String value;

        static Builder builderFrom(String name, ConfigData configData) {
            Builder builder = new Builder();
            builder.name(name);
            builder.value(configData.get(ExampleConfigSchema.VALUE));
            return builder;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        /**
         * No validation is done, so either field may be null.
         */
        public Example build() {
            return new Example(this);
        }
    }
}
