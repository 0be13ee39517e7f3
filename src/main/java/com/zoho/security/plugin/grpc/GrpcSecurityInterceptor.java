/*
 * Guards gRPC server calls. Each call's full method name is looked up in the gRPC configuration
 * reached through the SecurityFilterProperties agent broker. Unknown methods are closed with
 * UNIMPLEMENTED. Known ones get a GrpcContext, which is attached to the gRPC Context and shared by
 * SecurityServerCall and SecurityServerCallListener. The properties come from a constructor or,
 * for the no-argument form, are looked up lazily on the first call. The path-based constructor
 * boots the whole framework, so it must finish before any call is intercepted.
 */
package com.zoho.security.plugin.grpc;

import com.adventnet.iam.security.DoSController;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityFrameworkBootConfiguration;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.grpc.GrpcContext;
import com.zoho.security.agent.grpc.GrpcLogContext;
import com.zoho.security.agent.grpc.GrpcRequestWrapper;
import com.zoho.security.api.grpc.GrpcSecurityConfiguration;
import com.zoho.security.api.grpc.WAFAppGrpcAPI;
import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPIRegistry;
import com.zoho.security.internal.SecurityFrameworkAgentBroker;
import com.zoho.security.internal.rasp.ssrf.ZohoTokenExposureCheckerRegistry;
import com.zoho.security.internal.transferapi.ZohoLogsTransferAPI;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * gRPC ServerInterceptor for the security framework.
 *
 * Rejects gRPC methods that are not configured and validates incoming gRPC requests.
 */
public class GrpcSecurityInterceptor implements ServerInterceptor {

    private static final Logger LOGGER = Logger.getLogger(GrpcSecurityInterceptor.class.getName());

    /**
     * Volatile so that a value set lazily by one call thread is seen by the others. Concurrent
     * first calls may each run the lookup.
     */
    private volatile SecurityFilterProperties securityFilterProperties;

    /**
     * Leaves the properties null so that interceptCall resolves them from the registered filter
     * instances on first use.
     */
    public GrpcSecurityInterceptor() {
    }

    public GrpcSecurityInterceptor(String grpcSecurityXmlPath, String buildDir, String contextName) throws Exception{
        securityFilterProperties = new SecurityFilterProperties();
        // The new instance is registered under contextName before init runs, so it is already
        // present in FILTER_INSTANCES while it is being loaded.
        SecurityFilterProperties.addFilterInstance(contextName, securityFilterProperties);
        securityFilterProperties.init(grpcSecurityXmlPath, buildDir, contextName);
        // The agent broker set here is where interceptCall later reads the gRPC configuration
        // from, so this step is required before serving calls.
        initWAFAgent(contextName);
        securityFilterProperties.initPiiDetector();
        DoSController.initLiveWindowThrottles(securityFilterProperties);
        SecurityUtil.deleteUnClearedOldTempFiles();
        SecurityUtil.deleteUnClearedTempFilesAtFileUploadDir();
        LOGGER.log(Level.INFO, "Security configurations loaded for the context path :: {0}", contextName);
    }

    private void initWAFAgent(String contextName) throws WAFAgentException {
        SecurityFrameworkBootConfiguration secFrameworkBootConfiguration = new SecurityFrameworkBootConfiguration(securityFilterProperties);

        WAFOrgEventTransferAPIRegistry.addOrgEventTransferAPI(new ZohoLogsTransferAPI());
        ZohoTokenExposureCheckerRegistry.init();

        AgentBroker agentBroker = new SecurityFrameworkAgentBroker(secFrameworkBootConfiguration, securityFilterProperties, contextName);
        securityFilterProperties.setAgentBroker(agentBroker);
    }

    public GrpcSecurityInterceptor(SecurityFilterProperties securityFilterProperties) {
        this.securityFilterProperties = securityFilterProperties;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call,
                                                                  Metadata headers,
                                                                  ServerCallHandler<ReqT, RespT> next) {

        // Only the no-argument constructor leaves this null. A failed lookup throws a
        // StatusRuntimeException out of interceptCall.
        if (securityFilterProperties == null) {
            initSecurityFilterProperties();
        }

        String fullMethodName = call.getMethodDescriptor().getFullMethodName();
        LOGGER.log(Level.FINER, "Intercepting gRPC call: {0}", fullMethodName);

        // Load gRPC security configuration
        GrpcSecurityConfiguration grpcSecurityConfiguration = securityFilterProperties.getAgentBroker().getSystemConfiguration().getGRPCConfiguration();

        WAFAppGrpcAPI grpcApi = grpcSecurityConfiguration.getGrpcApi(fullMethodName);

        // Check if method exists in configuration
        if (grpcApi == null) {
            LOGGER.log(Level.SEVERE, "Unconfigured gRPC method called: {0}", fullMethodName);
            // Rejects the call before the application handler starts. The empty listener returned
            // below silently drops any further client messages.
            call.close(Status.UNIMPLEMENTED
                            .withDescription("Method not configured. Method: " + fullMethodName),
                    new Metadata());
            return new ServerCall.Listener<ReqT>() {};
        }

        GrpcRequestWrapper requestWrapper = new GrpcRequestWrapper(fullMethodName, grpcApi, headers, grpcSecurityConfiguration);
        GrpcContext grpcContext = new GrpcContext(requestWrapper, grpcSecurityConfiguration, securityFilterProperties.getSecurityProvider());

        // The log context is read from the current gRPC Context and is null when nothing earlier
        // put one there. In that case the request and response log wrappers are not linked.
        GrpcLogContext logContext = GrpcLogContext.GRPC_LOG_CONTEXT_KEY.get();

        if(logContext != null) {
            logContext.setLogRequestWrapper(grpcContext.getLogRequestWrapper());
            logContext.setLogResponseWrapper(grpcContext.getLogResponseWrapper());
        }

        Context grpcCtx = Context.current()
                .withValue(GrpcContext.GRPC_SECURITY_CONTEXT_KEY, grpcContext);

        // The lambda below receives this wrapped call and passes it to next.startCall, so the
        // handler's header sends go through it and are recorded.
        ServerCall<ReqT, RespT> wrappedCall = new SecurityServerCall<>(call, grpcContext);

        // Contexts.interceptCall makes grpcCtx current during every listener callback. This is how
        // SecurityServerCallListener finds the GrpcContext through GRPC_SECURITY_CONTEXT_KEY.
        return Contexts.interceptCall(grpcCtx, wrappedCall, headers,
                (c, m) -> new SecurityServerCallListener<>(next.startCall(c, m), wrappedCall));
    }

    private void initSecurityFilterProperties() {
        // The registered instance is used only when exactly one exists. With zero or several, the
        // right one cannot be chosen, so the call fails with INTERNAL.
        if (SecurityFilterProperties.FILTER_INSTANCES.size() == 1) {
            securityFilterProperties = SecurityFilterProperties.FILTER_INSTANCES.values().iterator().next();
        } else if (SecurityFilterProperties.FILTER_INSTANCES.size() > 1) {
            LOGGER.log(Level.SEVERE, "Multiple SecurityFilterProperties instances found. Cannot determine which to use for gRPC call");
            throw Status.INTERNAL.withDescription("Interceptor initialisation failed").asRuntimeException();
        } else {
            LOGGER.log(Level.SEVERE, "No SecurityFilterProperties instance found for gRPC call");
            throw Status.INTERNAL.withDescription("Interceptor initialisation failed.").asRuntimeException();
        }
    }
}
