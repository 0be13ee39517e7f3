/*
 * Holds the security state of one gRPC call, stored in the io.grpc Context under
 * GRPC_SECURITY_CONTEXT_KEY. The constructor wraps the request into log views that mask request
 * and response metadata, records the start time, and keeps the security configuration and
 * provider. An APIRequestWrapper can be attached once; a second attach throws until
 * cleanAPIRequest clears it. The validation-failed flag only ever moves from false to true.
 */
package com.zoho.security.agent.grpc;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.SecurityProvider;
import com.zoho.security.agent.grpc.error.GrpcCallValidationErrorCode;
import com.zoho.security.agent.grpc.error.GrpcCallValidationException;
import com.zoho.security.api.grpc.GrpcSecurityConfiguration;
import com.zoho.security.api.grpc.WAFAppGrpcAPI;

import io.grpc.Context;

import java.util.logging.Logger;

public class GrpcContext {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(GrpcContext.class.getName());
    /**
     * io.grpc Context matches keys by identity, not by name, so every lookup must use this
     * constant and not a new key with the same name.
     */
    public static final Context.Key<GrpcContext> GRPC_SECURITY_CONTEXT_KEY = Context.key(GrpcContext.class.getName());
    private final GrpcRequestWrapper requestWrapper;
    private final GrpcLogRequestWrapper logRequestWrapper;
    private final GrpcLogResponseWrapper logResponseWrapper;
    private final GrpcSecurityConfiguration securityConfiguration;
    private final SecurityProvider securityProvider;
    private final long startTime;
    private APIRequestWrapper apiRequestWrapper;
    /**
     * volatile, so a flag set on one thread is seen by other threads handling the same call.
     */
    private volatile boolean isValidationFailed = false;

    /**
     * requestWrapper must not be null, because it is dereferenced here to get its gRPC API.
     */
    public GrpcContext(GrpcRequestWrapper requestWrapper, GrpcSecurityConfiguration securityConfiguration,
            SecurityProvider securityProvider) {
        this.requestWrapper = requestWrapper;
        this.logRequestWrapper = new GrpcLogRequestWrapper(requestWrapper);
        this.securityConfiguration = securityConfiguration;
        this.logResponseWrapper = new GrpcLogResponseWrapper(requestWrapper.getGrpcApi(), securityConfiguration);
        this.startTime = System.currentTimeMillis();
        this.securityProvider = securityProvider;
    }

    public GrpcLogRequestWrapper getLogRequestWrapper() {
        return logRequestWrapper;
    }

    public GrpcLogResponseWrapper getLogResponseWrapper() {
        return logResponseWrapper;
    }

    public GrpcRequestWrapper getRequestWrapper() {
        return requestWrapper;
    }

    public GrpcSecurityConfiguration getSecurityConfiguration() {
        return securityConfiguration;
    }

    public com.zoho.security.api.grpc.WAFAppGrpcAPI getGrpcApi() {
        return requestWrapper.getGrpcApi();
    }

    public APIRequestWrapper getApiRequestWrapper() {
        return apiRequestWrapper;
    }

    /**
     * Throws API_REQUEST_WRAPPER_ALREADY_SET if a wrapper is already attached. Passing null leaves
     * the slot empty, so a later call still succeeds.
     */
    public void setApiRequestWrapper(APIRequestWrapper apiRequestWrapper) throws GrpcCallValidationException {
        if (this.apiRequestWrapper != null) {
            throw new GrpcCallValidationException(
                    GrpcCallValidationErrorCode.API_REQUEST_WRAPPER_ALREADY_SET,
                    "APIRequestWrapper is already set for this GrpcContext.");
        }
        this.apiRequestWrapper = apiRequestWrapper;
    }

    /**
     * Empties the slot so that setApiRequestWrapper can be called again on this context.
     */
    public void cleanAPIRequest() {
        this.apiRequestWrapper = null;
    }

    public void setValidationFailed() {
        this.isValidationFailed = true;
    }

    public boolean isValidationFailed() {
        return isValidationFailed;
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

}
