/*
 * The action that lets a matching request through and reports it as an event. The action data may
 * name the severity of the event (SEVERITY: LOW, MEDIUM, HIGH or CRITICAL; MEDIUM when absent).
 * pushEvent is where an event leaves the action; here it is written to the log, and the agent's
 * subclass queues it on the agent's event queue instead.
 */
package com.zoho.security.core.rule.action;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.rule.action.error.ActionException;
import com.zoho.security.util.format.DataFormat;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(EventAction.class.getName());

    public static final String SEVERITY = "SEVERITY";

    private final WAFOrgEvent.SEVERITY_TYPE severity;

    /**
     * @throws ActionException when there is no action data
     * @throws ConfigValidationException when SEVERITY is not a severity name
     */
    public EventAction(DataFormat<?> data) throws ActionException, ConfigValidationException {
        super(ACTION_TYPE.EVENT);
        if (data == null) {
            throw new ActionException(ActionException.ActionErrorCode.ACTION_DATA_MISSING);
        }
        String configured = data.getString(SEVERITY);
        if (configured == null) {
            this.severity = WAFOrgEvent.SEVERITY_TYPE.MEDIUM;
        } else {
            try {
                this.severity = WAFOrgEvent.SEVERITY_TYPE.valueOf(configured.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, SEVERITY, configured, "Unknown event severity", e);
            }
        }
    }

    public WAFOrgEvent.SEVERITY_TYPE getSeverity() {
        return severity;
    }

    /**
     * Hands the event on; true when it was accepted.
     */
    protected boolean pushEvent(WAFOrgEvent event) {
        LOGGER.log(Level.INFO, "Rule event: {0}", event);
        return true;
    }
}
