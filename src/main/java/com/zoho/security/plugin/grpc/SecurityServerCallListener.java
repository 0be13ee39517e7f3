/*
 * Gates request messages and half-close on validation before the application listener sees them,
 * reading the per-call GrpcContext from the current gRPC Context. Unary and server-streaming calls
 * forward their single message at once but validate it at half-close. Client- and
 * bidirectional-streaming calls validate each message as it arrives. A failure marks the context,
 * closes the call with INVALID_ARGUMENT and stops all later forwarding for that call.
 */
package com.zoho.security.plugin.grpc;

import com.adventnet.iam.security.GrpcMessageValidator;
import com.google.protobuf.Message;
import com.zoho.security.agent.grpc.GrpcContext;
import com.zoho.security.agent.grpc.error.GrpcCallValidationException;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.util.logging.Level;
import java.util.logging.Logger;

final class SecurityServerCallListener<ReqT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {

    private static final Logger LOGGER = Logger.getLogger(SecurityServerCallListener.class.getName());

    private final ServerCall<ReqT, ?> call;

    /**
     * Holds the single request of a unary or server-streaming call until onHalfClose validates it.
     * It stays unset for the client-streaming types.
     */
    private Message message;

    SecurityServerCallListener(ServerCall.Listener<ReqT> delegate, ServerCall<ReqT, ?> call) {
        super(delegate);
        this.call = call;
    }

    @Override
    public void onMessage(ReqT message) {
        //Unary, Client Streaming, Server Streaming, Bidirectional Streaming
        MethodDescriptor.MethodType type = call.getMethodDescriptor().getType();
        // After one failure the call is already closed, so later messages are dropped rather than
        // passed on.
        if (GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get().isValidationFailed()) {
            LOGGER.log(Level.SEVERE, "As message validation has failed earlier, ignoring the message for method: {0}", GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get().getGrpcApi().getFullMethodName());
            return;
        }
        // Forwarding before validation works here because grpc-java's standard unary and
        // server-streaming handlers only invoke the service method on half-close, which is gated
        // below.
        if (type == MethodDescriptor.MethodType.UNARY || type == MethodDescriptor.MethodType.SERVER_STREAMING) {
            this.message = (Message) message;
            super.onMessage(message);
        } else {
            // Validate for Client Streaming and Bidirectional Streaming
            GrpcMessageValidator validator = new GrpcMessageValidator((Message) message, GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get());
            try {
                validate(validator);
                // validate swallows its own exceptions, so this flag is the only way to learn
                // whether the message passed.
                if (!GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get().isValidationFailed()) {
                    super.onMessage(message);
                }
            } finally {
                // Releases the validator's resources even if closing the call inside validate
                // throws.
                validator.cleanUp();
            }
        }
    }

    @Override
    public void onHalfClose() {
        //Unary, Client Streaming, Server Streaming, Bidirectional Streaming
        MethodDescriptor.MethodType type = call.getMethodDescriptor().getType();
        if (type == MethodDescriptor.MethodType.UNARY || type == MethodDescriptor.MethodType.SERVER_STREAMING) {
            GrpcMessageValidator validator = new GrpcMessageValidator(this.message, GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get());
            try{
                validate(validator);
                // Withholding onHalfClose on failure means the service method never runs for a
                // rejected unary or server-streaming request.
                if (!GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get().isValidationFailed()) {
                    super.onHalfClose();
                }
            } finally {
                validator.cleanUp();
            }
        } else {
            // These messages were already validated one by one, so half-close only needs to check
            // the failure flag.
            if (!GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get().isValidationFailed()) {
                super.onHalfClose();
            }
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
    }

    @Override
    public void onCancel() {
        super.onCancel();
    }

    private void validate(GrpcMessageValidator validator) {
        // Any Throwable, not just a validation exception, counts as a failed message.
        try {
            validator.validateMessage();
        } catch (Throwable e) {
            GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get().setValidationFailed();
            LOGGER.log(Level.SEVERE, "Message validation failed for method: {0}, error: {1}", new Object[]{GrpcContext.GRPC_SECURITY_CONTEXT_KEY.get().getGrpcApi().getFullMethodName(), e.getMessage()});
            LOGGER.log(Level.FINE, "validation exception:", e);
            // Close the gRPC call with an error
            String description;
            // A GrpcCallValidationException is described by its error code plus the field name
            // when one is present, as in CODE for field: name. Other errors use their message.
            if (e instanceof GrpcCallValidationException) {
                GrpcCallValidationException grpcEx = (GrpcCallValidationException) e;
                description = grpcEx.getErrorCode().toString();
                if (grpcEx.getFieldName() != null) {
                    description += " for field: " + grpcEx.getFieldName();
                }
            } else {
                description = e.getMessage();
            }
            call.close(
                    Status.INVALID_ARGUMENT.withDescription("Message validation failed: " + description),
                    new Metadata()
            );
        }
    }
}
