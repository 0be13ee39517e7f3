/*
 * Holds one immutable named text entry, built through the fluent Builder or directly from a
 * ConfigData record whose VALUE attribute supplies the text. getData writes it out as a
 * DESCRIPTION element carrying the name attribute, with the text added through
 * APIContractDataUtil.putLiteral. ConfigurationResolver looks entries up by name and returns their
 * value when a schema has no inline description.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.core.config.DescriptionConfigSchema;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;

/**
 * A reusable named text description registered in the API security configuration's description
 * registry. Schemas reference it by name instead of repeating the same text.
 */
public final class Description implements DataFormattable {

    private final String name;
    private final String value;

    private Description(Builder builder) {
        this.name = builder.name;
        this.value = builder.value;
    }

    /**
     * The name comes from the caller, not from configData, which contributes only the value;
     * neither is checked for null.
     */
    public Description(String name, ConfigData configData) throws APISecConfigInitializationException {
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
        return this.name + "=" + this.value;
    }

    @Override
    public DataFormat<?> getData(FormatFactory formatter) {
        DataFormat<?> result = formatter.newInstance("DESCRIPTION");
        result.put(DescriptionConfigSchema.NAME.getAttributeName(), this.name);
        APIContractDataUtil.putLiteral(result, this.value);
        return result;
    }

    public static final class Builder {

        private String name;
        private String value;

        static Builder builderFrom(String name, ConfigData configData) {
            Builder builder = new Builder();
            builder.name(name);
            builder.value(configData.get(DescriptionConfigSchema.VALUE));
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
         * Builds without any validation, so a null name or value is kept and shows up as null in
         * toString.
         */
        public Description build() {
            return new Description(this);
        }
    }
}
