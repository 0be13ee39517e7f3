/*
 * Holds one response metadata entry's name and secret flag, both read from configuration through
 * GrpcRuleSchemas.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.Locale;

public final class GrpcResponseMetadataRule {

    private final String name;
    private final boolean secret;

    GrpcResponseMetadataRule(@SuppressWarnings("rawtypes") DataFormat data) throws ConfigValidationException {
        // Lowercased with Locale.ROOT so the result does not depend on the default locale; lookups
        // must compare against lowercased metadata keys.
        this.name = GrpcRuleSchemas.RESPONSE_METADATA_NAME.getValidValueFrom(data).toLowerCase(Locale.ROOT);
        this.secret = GrpcRuleSchemas.RESPONSE_METADATA_SECRET.getValidValueFrom(data);
    }

    public String getName() {
        return name;
    }

    public boolean isSecret() {
        return secret;
    }
}
