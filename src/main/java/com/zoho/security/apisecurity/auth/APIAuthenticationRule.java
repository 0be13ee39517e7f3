/*
 * Holds an authentication rule as an immutable value: a name, the provider it refers to, an access
 * mode and an optional type. It is built through the Builder, by hand or from ConfigData, and
 * getData exports it as an authentication-rule element with the mode written in lower case.
 */
package com.zoho.security.apisecurity.auth;

import com.zoho.security.apisecurity.auth.config.APIAuthenticationRuleSchema;
import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;

/**
 * Named authentication rule that refers to an authentication provider.
 */
public final class APIAuthenticationRule implements DataFormattable {

    /**
     * REQUIRED is the builder's default when no mode is set.
     */
    public enum Mode {REQUIRED, OPTIONAL, PUBLIC}

    private final String name;
    private final String provider;
    private final Mode   mode;
    private final String type;

    private APIAuthenticationRule(Builder builder) {
        this.name = builder.name;
        this.provider = builder.provider;
        this.mode = builder.mode;
        this.type = builder.type;
    }

    public APIAuthenticationRule(String name, ConfigData configData) throws APISecConfigInitializationException {
        // Bypasses build(), so the name check does not run, and the mode is whatever ConfigData
        // holds for MODE rather than the builder default.
        this(Builder.builderFrom(name, configData));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public Mode getMode() {
        return mode;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints the enum name, so the mode appears upper-case here, e.g. "auth:login[REQUIRED]",
        // and a null mode prints as "null".
        return "auth:" + name + "[" + mode + "]";
    }

    @Override
    public DataFormat<?> getData(FormatFactory formatter) {
        DataFormat<?> data = formatter.newInstance(APISecurityConfigurationSchema.AUTHENTICATION_RULE.getAttributeName());
        data.put(APIAuthenticationRuleSchema.NAME.getAttributeName(), name);
        data.put(APIAuthenticationRuleSchema.PROVIDER.getAttributeName(), provider);
        // The mode is exported as a lower-case token even though the Java enum is upper-case.
        data.put(APIAuthenticationRuleSchema.MODE.getAttributeName(),
                mode != null ? StringUtil.toLowerCase(mode.name()) : null);
        data.put(APIAuthenticationRuleSchema.TYPE.getAttributeName(), type);
        return data;
    }

    public static final class Builder {
        private String name;
        private String provider;
        private Mode   mode = Mode.REQUIRED;
        private String type;

        static Builder builderFrom(String name, ConfigData configData) {
            Builder builder = new Builder();
            builder.name(name);
            builder.provider(configData.get(APIAuthenticationRuleSchema.PROVIDER));
            // Replaces the REQUIRED default with whatever the configuration holds for MODE.
            builder.mode(configData.get(APIAuthenticationRuleSchema.MODE));
            builder.type(configData.get(APIAuthenticationRuleSchema.TYPE));
            return builder;
        }

        public Builder name(String val) {
            this.name = val;
            return this;
        }

        public Builder provider(String val) {
            this.provider = val;
            return this;
        }

        /**
         * Accepts null, which overrides the REQUIRED default.
         */
        public Builder mode(Mode val) {
            this.mode = val;
            return this;
        }

        public Builder type(String val) {
            this.type = val;
            return this;
        }

        public APIAuthenticationRule build() throws APISecConfigInitializationException {
            // Only the name is checked, and it is not trimmed, so " " passes. The provider, mode
            // and type may be null.
            if (this.name == null || this.name.isEmpty())
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "APIAuthenticationRule name must not be null or empty");
            return new APIAuthenticationRule(this);
        }
    }
}
