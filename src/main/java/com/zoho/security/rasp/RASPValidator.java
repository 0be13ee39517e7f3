/*
 * Runs the policies of one kind of runtime check against one wrapped call. The lib wrappers call
 * validateBeforeExecution before the call, validateAfterExecution after it and validateOnError
 * when it failed; each runs the subclass's evaluation for every policy in order. An evaluation
 * that finds an attack hands it to doActionOnAttack...: the policy's action decides. EVENT records
 * the attack on the current API transaction (queued as an AttackEvent when the transaction
 * completes) and lets the call go on; BLOCK records it too and throws a RASPException with the
 * subclass's block error code; ALLOW ignores it.
 */
package com.zoho.security.rasp;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.attack.Attack;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.rule.action.Action;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RASPValidator<P extends RASPPolicy> {

    private static final Logger LOGGER = Logger.getLogger(RASPValidator.class.getName());

    private final ZSecTransaction zsecTransaction;
    private final Collection<P> policies;
    /** Kept for subclasses' reference; the base reads nothing from it. */
    @SuppressWarnings("unused")
    private final RASPConfiguration raspConfiguration;

    protected RASPValidator(ZSecTransaction zsecTransaction, Collection<P> policies, RASPConfiguration raspConfiguration) {
        this.zsecTransaction = zsecTransaction;
        this.policies = policies;
        this.raspConfiguration = raspConfiguration;
    }

    protected abstract RASPProtectionErrorCode getBlockErrorCode();

    protected abstract void evaluatePolicyBeforeExecution(P policy) throws RASPException;

    protected abstract void evaluatePolicyAfterExecution(P policy) throws RASPException;

    protected abstract void evaluatePolicyOnError(P policy, Throwable t);

    /**
     * @throws RASPException when a blocking policy found an attack; later policies are not run
     */
    public void validateBeforeExecution() throws RASPException {
        for (P policy : policies) {
            evaluatePolicyBeforeExecution(policy);
        }
    }

    public void validateAfterExecution() throws RASPException {
        for (P policy : policies) {
            evaluatePolicyAfterExecution(policy);
        }
    }

    public void validateOnError(Throwable t) {
        for (P policy : policies) {
            evaluatePolicyOnError(policy, t);
        }
    }

    protected Attack newAttack(String name, AttackMeta attackMeta, WAFOrgEvent.SEVERITY_TYPE severity, String payload) {
        return new Attack(name, attackMeta, severity, payload);
    }

    protected boolean evaluateRule(RASPRule rule, String value) {
        return rule.matches(value);
    }

    protected void doActionOnAttackBeforeExecution(P policy, Attack attack) throws RASPException {
        Action.ACTION_TYPE type = policy.getAction().getType();
        if (type == Action.ACTION_TYPE.ALLOW) {
            LOGGER.log(Level.FINE, "RASP policy {0} allows {1}", new Object[]{policy.getName(), attack});
            return;
        }
        trackAttack(attack);
        LOGGER.log(Level.WARNING, "RASP policy {0} ({1}) matched: {2}, payload: {3}", new Object[]{policy.getName(), type, attack, attack.getPayload()});
        if (type == Action.ACTION_TYPE.BLOCK) {
            throw new RASPException(getBlockErrorCode(), attack);
        }
    }

    /**
     * The call has already failed, so even a blocking policy only records the attack.
     */
    protected void doActionOnAttackOnExecutionError(P policy, Throwable t, Attack attack) {
        if (policy.getAction().getType() == Action.ACTION_TYPE.ALLOW) {
            return;
        }
        trackAttack(attack);
        LOGGER.log(Level.WARNING, "RASP policy {0} matched a failed call: {1}, error: {2}", new Object[]{policy.getName(), attack, t.toString()});
    }

    private void trackAttack(Attack attack) {
        WAFAPITransaction apiTransaction = zsecTransaction != null ? zsecTransaction.getApiTransaction() : null;
        if (apiTransaction != null) {
            apiTransaction.trackAttack(attack);
        } else {
            LOGGER.log(Level.INFO, "No API transaction to record the RASP attack {0} on", attack);
        }
    }
}
