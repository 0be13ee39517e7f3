/*
 * Wraps one incoming gRPC call: its full method name, the API rule matched for it, its request
 * Metadata and the service security configuration. Metadata lookups choose a binary or an ASCII
 * marshaller by the -bin suffix of the name. Metadata rules are looked up on the method first and
 * then in the configuration. Stream messages are counted with an AtomicInteger, so the count stays
 * correct across threads.
 */
package com.zoho.security.agent.grpc;

import com.zoho.security.api.grpc.GrpcRequestMetadataRule;
import com.zoho.security.api.grpc.GrpcSecurityConfiguration;
import com.zoho.security.api.grpc.WAFAppGrpcAPI;

import io.grpc.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class GrpcRequestWrapper {

    private final String fullMethodName;
    private final WAFAppGrpcAPI grpcApi;
    private final Metadata metadata;
    private AtomicInteger streamMessageCount;
    private final GrpcSecurityConfiguration securityConfiguration;

    public GrpcRequestWrapper(String fullMethodName, WAFAppGrpcAPI grpcApi, Metadata metadata,
            GrpcSecurityConfiguration configuration) {
        // The name must contain a slash after its first character, as in pkg.Service/Method;
        // "/Method" and "Service" are rejected. A null name throws NullPointerException here
        // instead.
        if (fullMethodName.lastIndexOf('/') <= 0) {
            throw new IllegalArgumentException("Invalid full method name: " + fullMethodName);
        }
        if (grpcApi == null) {
            throw new IllegalArgumentException("gRPC API rule cannot be null");
        }
        this.fullMethodName = fullMethodName;
        this.grpcApi = grpcApi;
        // metadata may be null, in which case every metadata getter returns null.
        this.metadata = metadata;
        this.streamMessageCount = new AtomicInteger(0);
        this.securityConfiguration = configuration;
    }

    public String getFullMethodName() {
        return this.fullMethodName;
    }

    public WAFAppGrpcAPI getGrpcApi() {
        return this.grpcApi;
    }

    /**
     * Returns the method-level rule if there is one, otherwise the entry for the name in the
     * configuration's request rules.
     */
    public GrpcRequestMetadataRule getRequestMetadataRule(String metadataName) {
        GrpcRequestMetadataRule methodRule = this.grpcApi.getRequestMetadataRule(metadataName);
        if (methodRule != null) {
            return methodRule;
        }
        return securityConfiguration.getRequestMetadataRules().get(metadataName);
    }

    public Object getMetadata(String name) {
        if (metadata == null || name == null) {
            return null;
        }
        return name.endsWith("-bin") ? metadata.get(Metadata.Key.of(name, Metadata.BINARY_BYTE_MARSHALLER))
                : metadata.get(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER));
    }

    /**
     * Returns the values copied into an unmodifiable list, so callers cannot change the request
     * Metadata through it. Returns null when there is no metadata, no name, or no values for the
     * key.
     */
    public Iterable<?> getAllMetadata(String name) {
        if (metadata == null || name == null) {
            return null;
        }
        Iterable<?> values = name.endsWith("-bin")
                ? metadata.getAll(Metadata.Key.of(name, Metadata.BINARY_BYTE_MARSHALLER))
                : metadata.getAll(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER));
        if (values == null) {
            return null;
        }
        List<Object> metadataValues = new ArrayList<>();
        for (Object value : values) {
            metadataValues.add(value);
        }
        return Collections.unmodifiableList(metadataValues);
    }

    public Set<String> getMetadataNames() {
        return metadata == null ? null : metadata.keys();
    }

    /**
     * Returns the new count, so the first message gets 1.
     */
    public int incrementStreamMessageCount() {
        return streamMessageCount.incrementAndGet();
    }

}
