/*
 * A Call that reaches a resource (a disk file, another HTTP API, a database): once the runtime
 * checks let it through, before() records the access on the application API the current request
 * was matched to, so the agent keeps an inventory of the resources each API uses.
 */
package com.zoho.security.lib;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.lib.error.CallException;
import com.zoho.security.lib.error.ResourceAccessException;
import com.zoho.security.rasp.error.RASPException;

public abstract class ResourceAccess<T> extends Call<T, ResourceAccessException> {

    protected ResourceAccess(T value, Factory<T> factory) throws CallException {
        super(value, factory);
    }

    protected ResourceAccess() throws CallException {
        super();
    }

    @Override
    public void before() throws RASPException, ResourceAccessException {
        super.before();
        WAFAPITransaction apiTransaction = getZSecTransaction() != null ? getZSecTransaction().getApiTransaction() : null;
        WAFAppAPI appAPI = apiTransaction != null ? apiTransaction.getCurrentAppAPI() : null;
        if (appAPI != null) {
            trackAPIResourceAccess(appAPI);
        }
    }

    protected abstract void trackAPIResourceAccess(WAFAppAPI appAPI) throws ResourceAccessException;
}
