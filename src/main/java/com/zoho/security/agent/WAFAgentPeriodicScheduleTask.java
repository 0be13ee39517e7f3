/*
 * A WAFAgentScheduleTask that repeats: it first runs after the delay and then again every period
 * milliseconds after the previous run ended.
 */
package com.zoho.security.agent;

public abstract class WAFAgentPeriodicScheduleTask extends WAFAgentScheduleTask {

    protected WAFAgentPeriodicScheduleTask(String name, long periodMillis, long delayMillis) {
        super(name, periodMillis, delayMillis);
    }
}
