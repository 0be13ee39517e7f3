/*
 * Holds an authorization rule as an immutable value: a name, a provider, a list of permissions, a
 * principal and an operation. The Builder collects these by hand or from ConfigData, and build()
 * requires both a name and a provider. getData exports the rule, joining the permissions into a
 * single escaped CSV attribute that is left out entirely when there are none.
 */
package com.zoho.security.apisecurity.auth;

import com.zoho.security.apisecurity.auth.config.APIAuthorizationRuleSchema;
import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Authorization policy linked to a principal.
 */
public final class APIAuthorizationRule implements DataFormattable {

    private final String       name;
    private final String       provider;
    private final List<String> permissions;
    private final String       principal;
    private final String       operation;

    private APIAuthorizationRule(Builder builder) {
        this.name = builder.name;
        this.provider = builder.provider;
        // Copying detaches the list from the builder. An empty builder list becomes the shared
        // immutable empty list, so getPermissions never returns null.
        this.permissions = builder.permissions.isEmpty()
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.permissions));
        this.principal = builder.principal;
        this.operation = builder.operation;
    }

    public APIAuthorizationRule(String name, ConfigData configData) throws APISecConfigInitializationException {
        // Goes straight to the private constructor without build(), so neither the name check nor
        // the provider check runs on this path.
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

    public List<String> getPermissions() {
        return permissions;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        // For example, name readers with provider p1 gives "authz:readers[p1]".
        return "authz:" + name + "[" + provider + "]";
    }

    @Override
    public DataFormat<?> getData(FormatFactory formatter) {
        DataFormat<?> data = formatter.newInstance(APISecurityConfigurationSchema.AUTHORIZATION_RULE.getAttributeName());
        data.put(APIAuthorizationRuleSchema.NAME.getAttributeName(), name);
        data.put(APIAuthorizationRuleSchema.PROVIDER.getAttributeName(), provider);
        // Only permissions are omitted when empty. Principal and operation are passed to put even
        // when null, and the DataFormat decides how a null is written.
        if (!permissions.isEmpty())
            data.put(APIAuthorizationRuleSchema.PERMISSIONS.getAttributeName(),
                    APIContractDataUtil.joinEscapedCSV(permissions));
        data.put(APIAuthorizationRuleSchema.PRINCIPAL.getAttributeName(), principal);
        data.put(APIAuthorizationRuleSchema.OPERATION.getAttributeName(), operation);
        return data;
    }

    public static final class Builder {
        /**
         * Accumulates in insertion order and keeps duplicates; later permission calls append
         * rather than replace.
         */
        private final List<String> permissions = new ArrayList<>();
        private String             name;
        private String             provider;
        private String             principal;
        private String             operation;

        static Builder builderFrom(String name, ConfigData configData) {
            Builder builder = new Builder();
            builder.name(name);
            builder.provider(configData.get(APIAuthorizationRuleSchema.PROVIDER));
            // A null collection from the configuration is ignored by permissions(...).
            builder.permissions(configData.get(APIAuthorizationRuleSchema.PERMISSIONS));
            builder.principal(configData.get(APIAuthorizationRuleSchema.PRINCIPAL));
            builder.operation(configData.get(APIAuthorizationRuleSchema.OPERATION));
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

        public Builder permission(String val) {
            // Appends as given, including null or a repeat.
            this.permissions.add(val);
            return this;
        }

        public Builder permissions(Collection<String> val) {
            // Null is ignored; otherwise the entries are appended after any permissions already
            // added.
            if (val != null)
                this.permissions.addAll(val);
            return this;
        }

        public Builder principal(String val) {
            this.principal = val;
            return this;
        }

        public Builder operation(String val) {
            this.operation = val;
            return this;
        }

        public APIAuthorizationRule build() throws APISecConfigInitializationException {
            // Neither check trims, so a name or provider of " " passes. Principal, operation and
            // permissions are optional.
            if (this.name == null || this.name.isEmpty())
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "APIAuthorizationRule name must not be null or empty");
            if (this.provider == null || this.provider.isEmpty())
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "APIAuthorizationRule provider must not be null or empty");
            return new APIAuthorizationRule(this);
        }
    }
}
