/*
 * A mutable holder for the two log wrappers of a call, stored in the io.grpc Context under
 * GRPC_LOG_CONTEXT_KEY. Both wrappers stay null until their setters run.
 */
package com.zoho.security.agent.grpc;

import io.grpc.Context;

/**
 * Holds the gRPC log request and response wrappers for one call.
 */
public class GrpcLogContext {

    /**
     * Readers must use this same constant, because Context keys are matched by identity, not by
     * name.
     */
    public static final Context.Key<GrpcLogContext> GRPC_LOG_CONTEXT_KEY =
            Context.key(GrpcLogContext.class.getName());

    private GrpcLogRequestWrapper logRequestWrapper;
    private GrpcLogResponseWrapper logResponseWrapper;

    public GrpcLogRequestWrapper getLogRequestWrapper() {
        return logRequestWrapper;
    }

    public void setLogRequestWrapper(GrpcLogRequestWrapper logRequestWrapper) {
        this.logRequestWrapper = logRequestWrapper;
    }

    public GrpcLogResponseWrapper getLogResponseWrapper() {
        return logResponseWrapper;
    }

    public void setLogResponseWrapper(GrpcLogResponseWrapper logResponseWrapper) {
        this.logResponseWrapper = logResponseWrapper;
    }
}
