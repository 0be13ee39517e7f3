/*
 * Runs after an intercepted HTTP call and feeds its outcome to a fresh HttpRequestAccess.
 * Subclasses extract the request and the response from the intercepted parameters.
 */
package com.zoho.security.lib.urlconnection;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.http.HttpRequest;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.rasp.WAFRASPInterceptor;

import java.net.UnknownHostException;
import java.util.Map;

public abstract class HttpRequestAfterInterceptor extends WAFRASPInterceptor {

    @Override
    protected void doIntercept(Map<String, Object> params) throws Throwable {
        HttpRequest httpRequest = getRequest(params);
        HttpRequestAccess httpAccess = new HttpRequestAccess(httpRequest);
        // A failed host lookup is reported through error(), and no response is attached.
        if (params.get("Exception") instanceof UnknownHostException) {
            httpAccess.error((UnknownHostException) params.get("Exception"));
        } else if(ZSecTransaction.getAPITransaction() != null) {
            httpRequest.setResponse(getResponse(params));
            httpAccess.after();
        }
    }

    protected abstract HttpRequest getRequest(Map<String, Object> params) throws Exception;

    protected abstract HttpResponseDefinition getResponse(Map<String, Object> params) throws Exception;
}
