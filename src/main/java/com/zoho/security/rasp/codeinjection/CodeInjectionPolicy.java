/*
 * A code injection policy: an evaluated expression (OGNL) in which a value of the current request
 * changes the expression's structure is an attack, handled with the policy's action.
 */
package com.zoho.security.rasp.codeinjection;

import com.zoho.security.config.ConfigData;
import com.zoho.security.rasp.RASPPolicy;

public class CodeInjectionPolicy extends RASPPolicy {

    public CodeInjectionPolicy(ConfigData policyData) {
        super(policyData);
    }
}
