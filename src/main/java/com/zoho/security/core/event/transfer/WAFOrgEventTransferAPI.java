/*
 * A destination for the agent's events. The event queue hands each batch of queued events to every
 * transfer API configured under event.queue.transfer.apis; an API is found by its name in
 * WAFOrgEventTransferAPIRegistry.
 */
package com.zoho.security.core.event.transfer;

import com.zoho.security.core.event.WAFOrgEvent;

import java.util.Collection;

public interface WAFOrgEventTransferAPI {

    /**
     * The name configuration refers to the API by, e.g. "JavaLogs".
     */
    String getName();

    /**
     * Sends a batch of events; a failure is the API's own to report, the queue carries on.
     */
    void transfer(Collection<? extends WAFOrgEvent> events);
}
