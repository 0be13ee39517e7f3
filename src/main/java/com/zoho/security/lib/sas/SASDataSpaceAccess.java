/*
 * Wraps a data space object as a checked call whose runtime validator applies the configured IDOR
 * policies to it.
 */
package com.zoho.security.lib.sas;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.internal.rasp.idor.SASDataSpaceAccessValidator;
import com.zoho.security.lib.Call;
import com.zoho.security.lib.error.CallException;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.idor.IDORPolicy;

import java.util.Collection;

public class SASDataSpaceAccess extends Call<Object, CallException> {

    /**
     * Protected, so only subclasses and this package create instances; the object is handed to the
     * base class unchanged.
     */
    protected SASDataSpaceAccess(Object dataspace) throws CallException {
        super(dataspace, SASDataSpaceAccess::getRASPPolicyValidator);
    }

    /**
     * Null when no IDOR policy collection is configured.
     */
    private static SASDataSpaceAccessValidator getRASPPolicyValidator(RASPConfiguration raspConfiguration, Object dataspace, ZSecTransaction zsecTransaction) {
        Collection<IDORPolicy> policies = raspConfiguration.getIDORPolicies();
        if(policies != null) {
            return new SASDataSpaceAccessValidator(zsecTransaction, policies, dataspace, raspConfiguration);
        }
        return null;
    }
}
