/*
 * Forwards every call operation unchanged except sendHeaders. sendHeaders first copies the
 * outgoing response headers into the GrpcContext's log response wrapper when one exists, and the
 * headers are still sent as given.
 */
package com.zoho.security.plugin.grpc;

import com.zoho.security.agent.grpc.GrpcContext;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.Status;

final class SecurityServerCall<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {

    private final GrpcContext grpcContext;

    SecurityServerCall(ServerCall<ReqT, RespT> delegate, GrpcContext grpcCtx) {
        super(delegate);
        this.grpcContext = grpcCtx;
    }

    @Override
    public void sendHeaders(Metadata headers) {
        if (grpcContext != null && grpcContext.getLogResponseWrapper() != null) {
            grpcContext.getLogResponseWrapper().setResponseHeaders(headers);
        }
        super.sendHeaders(headers);
    }

    @Override
    public void close(Status status, Metadata trailers) {
        // Pure pass-through: status and trailers are not recorded here.
        super.close(status, trailers);
    }
}
