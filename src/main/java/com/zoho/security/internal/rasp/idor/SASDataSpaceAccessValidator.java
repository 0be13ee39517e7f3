/*
 * Checks an access to a data space (the product's per-tenant storage) before it happens: a data
 * space whose identifier (its string form) is a value of the current request was chosen by the
 * user rather than by the program from the user's own account, which is an insecure direct object
 * reference (HIGH), unless the policy lists it as allowed.
 */
package com.zoho.security.internal.rasp.idor;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPUtil;
import com.zoho.security.rasp.RASPValidator;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;
import com.zoho.security.rasp.idor.IDORPolicy;

import java.util.Collection;

public class SASDataSpaceAccessValidator extends RASPValidator<IDORPolicy> {

    private final Object dataspace;

    public SASDataSpaceAccessValidator(ZSecTransaction zsecTransaction, Collection<IDORPolicy> policies, Object dataspace, RASPConfiguration raspConfig) {
        super(zsecTransaction, policies, raspConfig);
        this.dataspace = dataspace;
    }

    @Override
    protected RASPProtectionErrorCode getBlockErrorCode() {
        return RASPProtectionErrorCode.IDOR_ATTACK_BLOCKED;
    }

    @Override
    protected void evaluatePolicyBeforeExecution(IDORPolicy policy) throws RASPException {
        String dataSpaceId = String.valueOf(dataspace);
        if (!policy.isAllowedDataSpace(dataSpaceId) && RASPUtil.getUserProvidedValues().contains(dataSpaceId)) {
            doActionOnAttackBeforeExecution(policy, newAttack("IDOR: data space named by the request", AttackMeta.INSECURE_DIRECT_OBJECT_REFERENCE, WAFOrgEvent.SEVERITY_TYPE.HIGH, dataSpaceId));
        }
    }

    @Override
    protected void evaluatePolicyAfterExecution(IDORPolicy policy) {
    }

    @Override
    protected void evaluatePolicyOnError(IDORPolicy policy, Throwable t) {
    }
}
