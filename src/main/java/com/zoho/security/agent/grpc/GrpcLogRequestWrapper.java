/*
 * A logging view of request metadata that hides secret values. A name whose metadata rule marks it
 * secret reads as "***"; all other values pass through from GrpcRequestWrapper.
 */
package com.zoho.security.agent.grpc;

import com.zoho.security.api.grpc.GrpcRequestMetadataRule;

import java.util.Collections;
import java.util.Set;

public final class GrpcLogRequestWrapper {

    private static final String MASKED_METADATA_VALUE = "***";

    private final GrpcRequestWrapper requestWrapper;

    public GrpcLogRequestWrapper(GrpcRequestWrapper requestWrapper) {
        this.requestWrapper = requestWrapper;
    }

    public Set<String> getMetadataNames() {
        return requestWrapper.getMetadataNames();
    }

    /**
     * Returns null when there are no metadata names or the name is absent, so a missing header is
     * never confused with a masked one. For a secret name the real value is never read.
     */
    public Object getMetadata(String name) {
        if (requestWrapper.getMetadataNames() == null || !requestWrapper.getMetadataNames().contains(name)) {
            return null;
        }
        return isSecretMetadata(name) ? MASKED_METADATA_VALUE : requestWrapper.getMetadata(name);
    }

    public Iterable<?> getAllMetadata(String name) {
        if (requestWrapper.getMetadataNames() == null || !requestWrapper.getMetadataNames().contains(name)) {
            return null;
        }
        return isSecretMetadata(name) ? Collections.singletonList(MASKED_METADATA_VALUE)
                : requestWrapper.getAllMetadata(name);
    }

    /**
     * The rule comes from GrpcRequestWrapper.getRequestMetadataRule, where a method-level rule
     * wins over a service-level one. No rule means the value is not secret.
     */
    private boolean isSecretMetadata(String metadataName) {
        GrpcRequestMetadataRule rule = requestWrapper.getRequestMetadataRule(metadataName);
        return rule != null && rule.isSecret();
    }
}
