/*
 * Holds an authentication provider as an immutable value: a name, an optional type, and an ordered
 * map of string settings. Instances come from the Builder, filled by hand or by builderFrom from
 * ConfigData. getData writes one back as a provider element with its name, type and a wrapped list
 * of name/value configuration entries. Settings keep insertion order, so export reproduces the
 * order in which they were read or added.
 */
package com.zoho.security.apisecurity.auth;

import com.zoho.security.apisecurity.auth.config.APIAuthenticationProviderSchema;
import com.zoho.security.apisecurity.auth.config.AuthProviderConfigurationSchema;
import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named API authentication provider with its configuration settings.
 */
public final class APIAuthenticationProvider implements DataFormattable {

    private final String               name;
    private final String               type;
    private final Map<String, String>  configuration;

    private APIAuthenticationProvider(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        // The copy detaches the instance from later builder changes. An empty builder map becomes
        // the shared immutable empty map.
        this.configuration = builder.configuration.isEmpty()
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(builder.configuration));
    }

    public APIAuthenticationProvider(String name, ConfigData configData) throws Exception {
        // Goes straight to the private constructor without build(), so the name check in build()
        // does not run on this path.
        this(Builder.builderFrom(name, configData));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * @return an immutable view of the provider configuration keyed by configuration name, in insertion order
     */
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public String getConfigurationValue(String configName) {
        // Returns null both for an unknown name and for a setting whose stored value is null.
        return configuration.get(configName);
    }

    @Override
    public String toString() {
        // For example, name oauth with no type gives "provider:oauth", and with type jwt gives
        // "provider:oauth[jwt]".
        return "provider:" + name + (type != null ? "[" + type + "]" : "");
    }

    @Override
    public DataFormat<?> getData(FormatFactory formatter) {
        DataFormat<?> data = formatter.newInstance(APISecurityConfigurationSchema.AUTHENTICATION_PROVIDER.getAttributeName());
        data.put(APIAuthenticationProviderSchema.NAME.getAttributeName(), name);
        data.put(APIAuthenticationProviderSchema.TYPE.getAttributeName(), type);
        // Each setting becomes its own CONFIGURATION entry carrying NAME and VALUE, in the map's
        // insertion order.
        List<DataFormat> settings = new ArrayList<>(configuration.size());
        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            DataFormat<?> setting = formatter.newInstance(APIAuthenticationProviderSchema.CONFIGURATION.getAttributeName());
            setting.put(AuthProviderConfigurationSchema.NAME.getAttributeName(), entry.getKey());
            setting.put(AuthProviderConfigurationSchema.VALUE.getAttributeName(), entry.getValue());
            settings.add(setting);
        }
        APIContractDataUtil.putWrapper(
                data,
                APIAuthenticationProviderSchema.CONFIGURATIONS.getAttributeName(),
                APIAuthenticationProviderSchema.CONFIGURATION.getAttributeName(),
                settings,
                formatter);
        return data;
    }

    public static final class Builder {
        /**
         * LinkedHashMap: putting a name again replaces its value but keeps its original position.
         */
        private final Map<String, String> configuration = new LinkedHashMap<>();
        private String             name;
        private String             type;

        static Builder builderFrom(String name, ConfigData configData) throws Exception {
            Builder builder = new Builder();
            builder.name(name);
            builder.type(configData.get(APIAuthenticationProviderSchema.TYPE));
            // The identity function returns the CONFIGURATIONS sub-config as is, so the individual
            // settings can be read from it.
            ConfigData settings = configData.get(APIAuthenticationProviderSchema.CONFIGURATIONS, data -> data);
            // Each named setting is mapped to its VALUE, a String, and merged into the
            // builder's map under the setting's name.
            builder.configuration(settings.get(APIAuthenticationProviderSchema.CONFIGURATION,
                    (settingName, settingData) -> settingData.get(AuthProviderConfigurationSchema.VALUE)));
            return builder;
        }

        public Builder name(String val) {
            this.name = val;
            return this;
        }

        public Builder type(String val) {
            this.type = val;
            return this;
        }

        public Builder configuration(String name, String val) {
            // A repeated name overwrites the earlier value.
            this.configuration.put(name, val);
            return this;
        }

        public Builder configuration(Map<String, String> val) {
            // Null is ignored; entries are merged into the existing ones rather than replacing the
            // map.
            if (val != null)
                this.configuration.putAll(val);
            return this;
        }

        public APIAuthenticationProvider build() throws APISecConfigInitializationException {
            // The name is trimmed before the check, so a whitespace-only name such as "  " is also
            // rejected. The type is not checked.
            if (this.name == null || this.name.trim().isEmpty())
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "APIAuthenticationProvider name must not be null or empty");
            return new APIAuthenticationProvider(this);
        }
    }
}
