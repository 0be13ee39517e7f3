/*
 * Base of the interceptors the WAF instrument agent calls around a hooked library method. The agent
 * passes the hooked call's parameters (and, after a failed call, its exception under "Exception")
 * to intercept, which hands them to the subclass.
 */
package com.zoho.security.rasp;

import java.util.Map;

public abstract class WAFRASPInterceptor {

    public void intercept(Map<String, Object> params) throws Throwable {
        doIntercept(params);
    }

    protected abstract void doIntercept(Map<String, Object> params) throws Throwable;
}
