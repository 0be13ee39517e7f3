/*
 * The built-in "JavaLogs" transfer API: writes every event as one JSON line to java.util.logging,
 * at WARNING for HIGH and CRITICAL events and INFO otherwise. It is the default destination of the
 * event queue.
 */
package com.zoho.security.core.event.transfer;

import com.zoho.security.core.event.WAFOrgEvent;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaLogsTransferAPI implements WAFOrgEventTransferAPI {

    private static final Logger LOGGER = Logger.getLogger(JavaLogsTransferAPI.class.getName());

    public static final String NAME = "JavaLogs";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void transfer(Collection<? extends WAFOrgEvent> events) {
        for (WAFOrgEvent event : events) {
            boolean severe = event.getSeverity() == WAFOrgEvent.SEVERITY_TYPE.HIGH || event.getSeverity() == WAFOrgEvent.SEVERITY_TYPE.CRITICAL;
            LOGGER.log(severe ? Level.WARNING : Level.INFO, "WAF event: {0}", event.toJSON());
        }
    }
}
