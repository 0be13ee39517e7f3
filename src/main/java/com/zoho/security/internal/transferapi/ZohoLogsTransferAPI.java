/*
 * The "ZohoLogs" event transfer API, which the build configuration names as the destination of the
 * agent's event queue. Each event is written as one JSON line to java.util.logging under this
 * class's logger, tagged with the log service name of the application (ZohoLogsUtil) so the log
 * shipper files it with the application's own logs; HIGH and CRITICAL events at WARNING, others
 * at INFO.
 */
package com.zoho.security.internal.transferapi;

import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.security.internal.util.ZohoLogsUtil;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoLogsTransferAPI implements WAFOrgEventTransferAPI {

    private static final Logger LOGGER = Logger.getLogger(ZohoLogsTransferAPI.class.getName());

    public static final String NAME = "ZohoLogs";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void transfer(Collection<? extends WAFOrgEvent> events) {
        String service = ZohoLogsUtil.getLogServiceName();
        for (WAFOrgEvent event : events) {
            boolean severe = event.getSeverity() == WAFOrgEvent.SEVERITY_TYPE.HIGH || event.getSeverity() == WAFOrgEvent.SEVERITY_TYPE.CRITICAL;
            LOGGER.log(severe ? Level.WARNING : Level.INFO, "[zsec-event service={0}] {1}", new Object[] { service, event.toJSON() });
        }
    }
}
