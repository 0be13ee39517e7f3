/*
 * Base of the wrappers that instrumented code puts around a sensitive call (an outgoing HTTP
 * request, an SQL statement, an OGNL expression...). The constructor finds the RASP configuration
 * of the current request (the API transaction's system configuration on the WAF filter path, the
 * security filter properties of the servlet request otherwise) and, when RASP is enabled there,
 * asks the subclass's factory for the validator of its input. Instrumented code then calls
 * before() ahead of the call, which throws RASPException when a blocking policy refuses it, and
 * after() or error(t) once it has run. Without a configuration, with RASP off or without a
 * validator every hook lets the call through.
 */
package com.zoho.security.lib;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.lib.error.CallErrorCode;
import com.zoho.security.lib.error.CallException;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPValidator;
import com.zoho.security.rasp.error.RASPException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Call<T, E extends Exception> {

    private static final Logger LOGGER = Logger.getLogger(Call.class.getName());

    /**
     * Builds the validator of one call's input; returns null when the configuration has no
     * policies for it.
     */
    @FunctionalInterface
    public interface Factory<T> {
        RASPValidator<?> getRASPPolicyValidator(RASPConfiguration raspConfiguration, T value, ZSecTransaction zsecTransaction);
    }

    private final ZSecTransaction zsecTransaction;
    private final RASPValidator<?> validator;

    /**
     * @throws CallException when the input is null or the validator cannot be built
     */
    protected Call(T value, Factory<T> factory) throws CallException {
        if (value == null) {
            throw new CallException(CallErrorCode.CALL_INPUT_MISSING);
        }
        this.zsecTransaction = ZSecTransaction.current();
        RASPConfiguration raspConfiguration = getRASPConfiguration(zsecTransaction);
        if (raspConfiguration == null || !raspConfiguration.isRASPEnabled()) {
            this.validator = null;
            return;
        }
        try {
            this.validator = factory.getRASPPolicyValidator(raspConfiguration, value, zsecTransaction);
        } catch (RuntimeException e) {
            throw new CallException(CallErrorCode.CALL_VALIDATOR_INITIALIZATION_FAILED, e);
        }
    }

    /**
     * For subclasses that run no runtime check.
     */
    protected Call() throws CallException {
        this.zsecTransaction = ZSecTransaction.current();
        this.validator = null;
    }

    private static RASPConfiguration getRASPConfiguration(ZSecTransaction transaction) {
        if (transaction == null) {
            return null;
        }
        WAFAPITransaction apiTransaction = transaction.getApiTransaction();
        if (apiTransaction != null && apiTransaction.getConfiguration() != null) {
            return apiTransaction.getSystemConfiguration().getRASPConfiguration();
        }
        if (transaction.getCurrentRequest() != null) {
            SecurityFilterProperties properties = SecurityFilterProperties.getInstance(transaction.getCurrentRequest());
            return properties != null ? properties.getRASPConfiguration() : null;
        }
        return null;
    }

    protected ZSecTransaction getZSecTransaction() {
        return zsecTransaction;
    }

    /**
     * @throws RASPException when a blocking policy refuses the call; the call must not run
     * @throws E when the wrapper's own work before the call fails
     */
    public void before() throws RASPException, E {
        if (validator != null) {
            validator.validateBeforeExecution();
        }
    }

    /**
     * @throws RASPException when a blocking policy refuses the call's outcome (for example a
     *             redirect to an internal host)
     */
    public void after() throws RASPException {
        if (validator != null) {
            validator.validateAfterExecution();
        }
    }

    public void error(Throwable t) {
        if (validator != null) {
            try {
                validator.validateOnError(t);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "RASP validation of a failed call failed", e);
            }
        }
    }
}
