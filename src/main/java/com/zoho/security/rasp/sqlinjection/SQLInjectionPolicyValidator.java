/*
 * Checks an SQL statement before it runs: a value of the current request that covers more than one
 * SQL token of the statement (or a comment) changed the statement's structure, which is an SQL
 * injection (HIGH). A value that stays inside one literal, number or name is data. Nothing is
 * checked after the statement or on its failure.
 */
package com.zoho.security.rasp.sqlinjection;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPUtil;
import com.zoho.security.rasp.RASPValidator;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;

import java.util.Collection;

public class SQLInjectionPolicyValidator extends RASPValidator<SQLInjectionPolicy> {

    private final String statement;

    public SQLInjectionPolicyValidator(ZSecTransaction zsecTransaction, Collection<SQLInjectionPolicy> policies, String statement, RASPConfiguration raspConfig) {
        super(zsecTransaction, policies, raspConfig);
        this.statement = statement;
    }

    @Override
    protected RASPProtectionErrorCode getBlockErrorCode() {
        return RASPProtectionErrorCode.SQL_INJECTION_ATTACK_BLOCKED;
    }

    @Override
    protected void evaluatePolicyBeforeExecution(SQLInjectionPolicy policy) throws RASPException {
        String injected = RASPUtil.findStructureChangingValue(statement, true);
        if (injected != null) {
            doActionOnAttackBeforeExecution(policy, newAttack("SQL Injection: request value changes the statement structure", AttackMeta.SQL_INJECTION, WAFOrgEvent.SEVERITY_TYPE.HIGH, injected));
        }
    }

    @Override
    protected void evaluatePolicyAfterExecution(SQLInjectionPolicy policy) {
    }

    @Override
    protected void evaluatePolicyOnError(SQLInjectionPolicy policy, Throwable t) {
    }
}
