/*
 * Checks an expression (OGNL) before it is evaluated: a value of the current request that covers
 * more than one token of the expression turned input into code, which is a code injection (HIGH).
 * A value inside one string literal, number or name is data; an expression taken whole from the
 * request ("@java.lang.Runtime@getRuntime()", even "user.name") is code.
 */
package com.zoho.security.rasp.codeinjection;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPUtil;
import com.zoho.security.rasp.RASPValidator;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;

import java.util.Collection;

public class CodeInjectionPolicyValidator extends RASPValidator<CodeInjectionPolicy> {

    private final String expression;

    public CodeInjectionPolicyValidator(ZSecTransaction zsecTransaction, Collection<CodeInjectionPolicy> policies, String expression, RASPConfiguration raspConfig) {
        super(zsecTransaction, policies, raspConfig);
        this.expression = expression;
    }

    @Override
    protected RASPProtectionErrorCode getBlockErrorCode() {
        return RASPProtectionErrorCode.CODE_INJECTION_ATTACK_BLOCKED;
    }

    @Override
    protected void evaluatePolicyBeforeExecution(CodeInjectionPolicy policy) throws RASPException {
        String injected = RASPUtil.findStructureChangingValue(expression, false);
        if (injected != null) {
            doActionOnAttackBeforeExecution(policy, newAttack("Code Injection: request value changes the expression", AttackMeta.CODE_INJECTION, WAFOrgEvent.SEVERITY_TYPE.HIGH, injected));
        }
    }

    @Override
    protected void evaluatePolicyAfterExecution(CodeInjectionPolicy policy) {
    }

    @Override
    protected void evaluatePolicyOnError(CodeInjectionPolicy policy, Throwable t) {
    }
}
