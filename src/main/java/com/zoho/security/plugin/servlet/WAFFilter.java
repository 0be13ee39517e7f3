/*
 * Screens each javax servlet request with the WAF agent inherited from WAFHttpAPIInterceptor. init
 * boots the agent from a WAFAgentBootConfigurationImpl. doFilter opens a ZSecContextManager
 * context for the dispatch, reads character encodings from the transaction's system configuration,
 * wraps request and response into a WAFRequestWrapper, and passes that one wrapper to
 * interceptBefore, the filter chain and interceptAfter. Everything after the dispatch check runs
 * inside the outer try, so the context is removed or cleared even when opening it, setting
 * encodings or wrapping throws.
 */
package com.zoho.security.plugin.servlet;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.WAFAgentBootConfiguration;
import com.zoho.security.agent.WAFAgentBootConfigurationImpl;
import com.zoho.security.agent.ZSecContextManager;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.http.WAFHttpAPIInterceptor;
import com.zoho.security.api.type.APIDefinition;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.util.constant.CommonConstant;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WAFFilter extends WAFHttpAPIInterceptor implements Filter {

	public static final Logger LOGGER = Logger.getLogger(WAFFilter.class.getName());
	
	/**
	 * Failures during agent boot are rethrown as a ServletException, so the container does not put
	 * the filter in service.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		try {
			WAFAgentBootConfiguration bootConfig = new WAFAgentBootConfigurationImpl();
			super.init(bootConfig);
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException  {
		// Forward and include dispatches reuse the context of the outer request
        final DispatcherType dispatcherType = req.getDispatcherType();
        
        // Only FORWARD and INCLUDE reuse the outer context. REQUEST, ASYNC, ERROR or a null type
        // give true.
        final boolean isFreshStart = dispatcherType != null ? (!DispatcherType.FORWARD.equals(dispatcherType) && !DispatcherType.INCLUDE.equals(dispatcherType)) : true;
        try {
			// The label is "WAFFilter : " followed by the dispatch type name, or nothing when the
			// type is null.
			ZSecContextManager.startContextAndSetTransaction(agentBroker, isFreshStart, "WAFFilter : " + (dispatcherType != null ? dispatcherType.name() : ""));
			
			WAFAPITransaction transaction = ZSecTransaction.getAPITransaction();
			SystemFirewallConfiguration systemFWConfiguration = transaction.getSystemConfiguration();
			
			String apiHttpRequestCharacterEncoding = null;
			String apiHttpResponseCharacterEncoding = null;
			
			// When the system configuration has no HTTP firewall config, both encodings stay null.
			// The request then gets CommonConstant.STD_CHARSET and the response keeps its
			// container default.
			if(systemFWConfiguration.getHttpFirewallConfig() != null) {
				apiHttpRequestCharacterEncoding = systemFWConfiguration.getAPIFirewallConfig().getApiHttpRequestCharacterEncoding();
				apiHttpResponseCharacterEncoding = systemFWConfiguration.getAPIFirewallConfig().getApiHttpResponseCharacterEncoding();
			}
			
	
			if (apiHttpRequestCharacterEncoding != null) 
			{
				// This must happen before anything reads parameters or the body, since the servlet
				// API ignores later setCharacterEncoding calls.
				req.setCharacterEncoding(apiHttpRequestCharacterEncoding);
			} 
			else 
			{
				req.setCharacterEncoding(CommonConstant.STD_CHARSET.name());
			}
	
	        if(apiHttpResponseCharacterEncoding != null)
	        {
	        	resp.setCharacterEncoding(apiHttpResponseCharacterEncoding);
			}
	        
			HttpAPIDefinition inputHttpAPi = getWrappedRequest(req, resp);
			// A null wrapper becomes a ServletException wrapping a NullPointerException; the outer
			// finally still ends the context.
			if (inputHttpAPi == null) {
				LOGGER.log(Level.SEVERE, "Wrapped request is NULL");
				throw new ServletException(new NullPointerException("NULL"));
			}
			
			HttpResponseDefinition response = inputHttpAPi.getResponse();
			
			try {
				
				interceptBefore(inputHttpAPi);
				// A WAF request, or a response that is already committed, skips the chain, while
				// interceptAfter is still called.
				if (!(isWAFRequest(inputHttpAPi))) {
					 
					if(!response.isCommitted())
					{
						// The wrapper is passed down the chain in place of the original objects,
						// so it must also be an HttpServletRequest, and its response an
						// HttpServletResponse.
						HttpServletRequest wafRequest = (HttpServletRequest) inputHttpAPi;
						HttpServletResponse wafResponse = (HttpServletResponse) response;
						chain.doFilter(wafRequest, wafResponse);
					}
				}
				interceptAfter(inputHttpAPi);

			} catch(Exception e) {
				// Errors from interceptors or downstream filters are logged with URI, content type
				// and status and rethrown as a ServletException, so even IOExceptions leave
				// wrapped.
				LOGGER.log(Level.SEVERE, "Exception occurred while validating the request {0} : {1} , ReqContenttype : {2} , status {3}  ", new Object[] { e.getMessage(), inputHttpAPi.getURI(),
						inputHttpAPi.getContentType(), response.getStatus()});
				throw new ServletException(e);
			}
        }
        finally
        {
        	// A forward or include only clears the shared context and leaves its removal to the
        	// outer dispatch that opened it.
        	if (isFreshStart) {
				ZSecContextManager.remove();
			} else {
				ZSecContextManager.clear();
			}
        }
	}

	public boolean isWAFRequest(HttpRequestDefinition request) throws IOException {
		// Only APIDefinition instances are passed to the inherited check; any other definition is
		// never a WAF request.
		if (request instanceof APIDefinition) {
			return super.isWAFRequest((HttpAPIDefinition) request);
		}

		return false;
	}

	protected HttpAPIDefinition getWrappedRequest(ServletRequest req, ServletResponse resp) throws ServletException {
		HttpServletRequest wafRequest =  (HttpServletRequest) req;
		HttpServletResponse wafResponse =  (HttpServletResponse) resp;
		// A new WAFRequestWrapper is built on every call, including forward and include dispatches
		// of the same request.
		return new WAFRequestWrapper(wafRequest,wafResponse);
	}

}
