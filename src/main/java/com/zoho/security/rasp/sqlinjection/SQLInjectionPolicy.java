/*
 * An SQL injection policy: a statement in which a value of the current request changes the SQL
 * structure is an attack, handled with the policy's action.
 */
package com.zoho.security.rasp.sqlinjection;

import com.zoho.security.config.ConfigData;
import com.zoho.security.rasp.RASPPolicy;

public class SQLInjectionPolicy extends RASPPolicy {

    public SQLInjectionPolicy(ConfigData policyData) {
        super(policyData);
    }
}
