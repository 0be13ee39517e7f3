/*
 * Wraps an OGNL expression as a checked call whose runtime validator looks for code injection,
 * built from the configured code injection policies when the base class asks for it.
 */
package com.zoho.security.lib.ognl;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.lib.Call;
import com.zoho.security.lib.error.CallException;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.codeinjection.CodeInjectionPolicy;
import com.zoho.security.rasp.codeinjection.CodeInjectionPolicyValidator;

import java.util.Collection;

public class OgnlCall extends Call<String, CallException> {

    public OgnlCall(String expression) throws CallException {
        super(expression, OgnlCall::getRASPPolicyValidator);
    }

    /**
     * Gives null when the configuration carries no code injection policy collection; otherwise the
     * validator gets the transaction, all policies and the expression.
     */
    private static CodeInjectionPolicyValidator getRASPPolicyValidator(RASPConfiguration raspConfiguration, String expression, ZSecTransaction zsecTransaction) {
        Collection<CodeInjectionPolicy> policies = raspConfiguration.getCodeInjectionPolicies();
        if(policies != null) {
            return new CodeInjectionPolicyValidator(zsecTransaction, policies, expression, raspConfiguration);
        }
        return null;
    }
}
