/*
 * Turns a SQL statement into a tracked resource access whose runtime check is an SQL injection
 * validator. The constructor passes the statement and a validator factory to the base class, which
 * calls the factory with the RASP configuration and the transaction. API resource tracking records
 * nothing for a statement.
 */
package com.zoho.security.lib.dbaccess;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.lib.ResourceAccess;
import com.zoho.security.lib.error.CallException;
import com.zoho.security.lib.error.ResourceAccessException;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.sqlinjection.SQLInjectionPolicy;
import com.zoho.security.rasp.sqlinjection.SQLInjectionPolicyValidator;

import java.util.Collection;

/**
 * Tracks the access to the DB resource
 *
 */
public class DBAccess extends ResourceAccess<String> {

    public DBAccess(String query) throws CallException {
        super(query, DBAccess::getRASPPolicyValidator);
    }

    protected DBAccess() throws CallException {
        super();
    }

    @Override
    protected void trackAPIResourceAccess(WAFAppAPI appAPI) throws ResourceAccessException {

    }

    /**
     * Builds a validator over every configured SQL injection policy, or returns null when the
     * configuration holds no policy collection at all.
     */
    private static SQLInjectionPolicyValidator getRASPPolicyValidator(RASPConfiguration raspConfiguration, String statement, ZSecTransaction zsecTransaction) {
        Collection<SQLInjectionPolicy> policies = raspConfiguration.getSqlInjectionPolicies();
        if(policies != null) {
            return new SQLInjectionPolicyValidator(zsecTransaction, policies, statement, raspConfiguration);
        }
        return null;
    }
}
