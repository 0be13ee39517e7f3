/*
 * A logging view of response headers that masks secret values as "***". Headers are absent until
 * setResponseHeaders is called, and until then every lookup returns null. Reads of non-secret
 * headers go to the raw Metadata, with the marshaller chosen by the name's suffix.
 */
package com.zoho.security.agent.grpc;

import com.zoho.security.api.grpc.GrpcResponseMetadataRule;
import com.zoho.security.api.grpc.GrpcSecurityConfiguration;
import com.zoho.security.api.grpc.WAFAppGrpcAPI;

import io.grpc.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class GrpcLogResponseWrapper {

    private static final String MASKED_METADATA_VALUE = "***";

    private final WAFAppGrpcAPI grpcApi;
    private final GrpcSecurityConfiguration securityConfiguration;
    /**
     * Set after construction; null means no headers have been given yet.
     */
    private Metadata responseHeaders;

    public GrpcLogResponseWrapper(WAFAppGrpcAPI grpcApi, GrpcSecurityConfiguration securityConfiguration) {
        this.grpcApi = grpcApi;
        this.securityConfiguration = securityConfiguration;
    }

    public void setResponseHeaders(Metadata responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public Set<String> getMetadataNames() {
        return responseHeaders == null ? null : responseHeaders.keys();
    }

    public Object getMetadata(String name) {
        if (responseHeaders == null || name == null || !responseHeaders.keys().contains(name)) {
            return null;
        }
        return isSecretMetadata(name) ? MASKED_METADATA_VALUE : getRawMetadata(name);
    }

    public Iterable<?> getAllMetadata(String name) {
        if (responseHeaders == null || name == null || !responseHeaders.keys().contains(name)) {
            return null;
        }
        return isSecretMetadata(name) ? Collections.singletonList(MASKED_METADATA_VALUE) : getAllRawMetadata(name);
    }

    /**
     * Names ending in -bin use the binary marshaller and yield byte[]; other names use the ASCII
     * marshaller and yield a String. Metadata.get returns the last value added for the key.
     */
    private Object getRawMetadata(String name) {
        if (name.endsWith("-bin")) {
            return responseHeaders.get(Metadata.Key.of(name, Metadata.BINARY_BYTE_MARSHALLER));
        }
        return responseHeaders.get(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER));
    }

    /**
     * Copies the values into an unmodifiable list, so the caller can neither change the headers
     * through it nor see later changes to them.
     */
    private Iterable<?> getAllRawMetadata(String name) {
        Iterable<?> values = name.endsWith("-bin")
                ? responseHeaders.getAll(Metadata.Key.of(name, Metadata.BINARY_BYTE_MARSHALLER))
                : responseHeaders.getAll(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER));
        if (values == null) {
            return null;
        }
        List<Object> metadataValues = new ArrayList<>();
        for (Object value : values) {
            metadataValues.add(value);
        }
        return Collections.unmodifiableList(metadataValues);
    }

    /**
     * A method rule, when present, decides alone even if it is not secret. A non-secret method
     * rule therefore overrides a secret service rule.
     */
    private boolean isSecretMetadata(String metadataName) {
        GrpcResponseMetadataRule methodRule = grpcApi.getResponseMetadataRule(metadataName);
        if (methodRule != null) {
            return methodRule.isSecret();
        }
        GrpcResponseMetadataRule serviceRule = securityConfiguration.getResponseMetadataRules().get(metadataName);
        return serviceRule != null && serviceRule.isSecret();
    }
}
