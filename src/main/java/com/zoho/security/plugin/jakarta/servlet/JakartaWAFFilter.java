/*
 * Screens each Jakarta servlet request with the WAF agent inherited from WAFHttpAPIInterceptor.
 * init boots the agent from a WAFAgentBootConfigurationImpl. doFilter then opens a
 * ZSecContextManager context for the current dispatch, applies the configured character encodings,
 * wraps the request and response into an HttpAPIDefinition, and runs interceptBefore, the rest of
 * the filter chain and interceptAfter on that one wrapper. The finally block ends the context: it
 * is removed for a fresh start and cleared for a forward or include.
 */
package com.zoho.security.plugin.jakarta.servlet;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.WAFAgentBootConfiguration;
import com.zoho.security.agent.WAFAgentBootConfigurationImpl;
import com.zoho.security.agent.ZSecContextManager;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.http.WAFHttpAPIInterceptor;
import com.zoho.security.api.type.APIDefinition;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.util.constant.CommonConstant;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JakartaWAFFilter extends WAFHttpAPIInterceptor implements Filter {

	public static final Logger LOGGER = Logger.getLogger(JakartaWAFFilter.class.getName());
	
	/**
	 * Any failure while building the boot configuration or starting the agent is rethrown as a
	 * ServletException, which makes the container treat the filter as unavailable.
	 */
	public void init(FilterConfig config) throws ServletException {
		try {
			@SuppressWarnings("deprecation")
			WAFAgentBootConfiguration bootConfig = new WAFAgentBootConfigurationImpl();
			super.init(bootConfig);
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}
	
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        
        // Forward and include dispatches reuse the context of the outer request
        final DispatcherType dispatcherType = req.getDispatcherType();
        
        // Only FORWARD and INCLUDE count as continuations. REQUEST, ASYNC, ERROR and a null type
        // all give true; a FORWARD gives false.
        final boolean isFreshStart = dispatcherType != null ? (!DispatcherType.FORWARD.equals(dispatcherType) && !DispatcherType.INCLUDE.equals(dispatcherType)) : true;
       
        ZSecContextManager.startContextAndSetTransaction(agentBroker, isFreshStart, "JakartaWAFFilter : " + (dispatcherType != null ? dispatcherType.name() : ""));
        
        // A failure while the request is set up ends the context too, in the finally below.
        try {
        
        WAFAPITransaction transaction = ZSecTransaction.getAPITransaction();
        // Encodings are set before the request is wrapped, because the servlet API ignores
        // setCharacterEncoding once parameters or the reader have been read. The request falls
        // back to CommonConstant.STD_CHARSET, while the response keeps the container default.
        if (transaction.getAPIFirewallConfig().getApiHttpRequestCharacterEncoding() != null) 
        {
        	req.setCharacterEncoding(transaction.getAPIFirewallConfig().getApiHttpRequestCharacterEncoding());
        	
		} 
        else 
        {
			req.setCharacterEncoding(CommonConstant.STD_CHARSET.name());
		}

        if(transaction.getAPIFirewallConfig().getApiHttpResponseCharacterEncoding() != null)
        {
        	resp.setCharacterEncoding(transaction.getAPIFirewallConfig().getApiHttpResponseCharacterEncoding());
		}
        
        HttpAPIDefinition inputHttpAPi = getWrappedRequest(req, resp);
		if (inputHttpAPi == null) {
			LOGGER.log(Level.SEVERE, "Wrapped request is NULL");
			throw new ServletException(new NullPointerException("NULL"));
		}
        
		HttpResponseDefinition response = inputHttpAPi.getResponse();
		
		try {
			
			interceptBefore(inputHttpAPi);
			// If isWAFRequest reports true, or the response is already committed, the rest of the
			// chain is skipped, but interceptAfter still runs.
			if (!(isWAFRequest(inputHttpAPi))) {
				
				if(!response.isCommitted())
				{
					// These casts require the wrapper to also be an HttpServletRequest and its
					// response an HttpServletResponse; a ClassCastException would be caught below
					// and rethrown.
					HttpServletRequest wafRequest = (HttpServletRequest) inputHttpAPi;
					HttpServletResponse wafResponse = (HttpServletResponse) response;
					chain.doFilter(wafRequest, wafResponse);
				}
			}
			interceptAfter(inputHttpAPi);

		} catch(Exception e) {
			// Failures from the interceptors or from downstream filters are logged with URI,
			// content type and status, then rethrown as a ServletException, so IOExceptions from
			// the chain also surface wrapped.
			LOGGER.log(Level.SEVERE, "Exception occurred while validating the request {0} : {1} , ReqContenttype : {2} , status {3}  ", new Object[] { e.getMessage(), inputHttpAPi.getURI(),
					inputHttpAPi.getContentType(), response.getStatus()});
			throw new ServletException(e);
		}
        } finally {
			// A forward or include shares the outer request's context, so it is only cleared here
			// and removal is left to the outer call.
			if (isFreshStart) {
				ZSecContextManager.remove();
			} else {
				ZSecContextManager.clear();
			}
		}
	}

	public boolean isWAFRequest(HttpRequestDefinition request) throws IOException {
		// Definitions that are not APIDefinition instances are never WAF requests, so for them
		// doFilter continues the chain unless the response is committed.
		if (request instanceof APIDefinition) {
			return super.isWAFRequest((HttpAPIDefinition) request);
		}

		return false;
	}

	protected HttpAPIDefinition getWrappedRequest(ServletRequest req, ServletResponse resp) throws ServletException {
		HttpServletRequest wafRequest =  (HttpServletRequest) req;
		HttpServletResponse wafResponse =  (HttpServletResponse) resp;
		return new JakartaWAFRequestWrapper(wafRequest,wafResponse);
	}
}
