/*
 * A named piece of agent work run by WAFAgentScheduler. A schedule time of -1 runs it once after
 * the delay; any other value is the gap in milliseconds between the end of one run and the start of
 * the next. Subclasses put the work in process(); run() never lets an exception escape, because one
 * that did would stop a periodic task for good.
 */
package com.zoho.security.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WAFAgentScheduleTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentScheduleTask.class.getName());

    private final String name;
    private final long scheduleTime;
    private final long scheduleDelay;

    /**
     * A task that runs once, at once.
     */
    protected WAFAgentScheduleTask(String name) {
        this(name, -1, 0);
    }

    protected WAFAgentScheduleTask(String name, long scheduleTime, long scheduleDelay) {
        this.name = name;
        this.scheduleTime = scheduleTime;
        this.scheduleDelay = scheduleDelay;
    }

    public String getName() {
        return name;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public long getScheduleDelay() {
        return scheduleDelay;
    }

    protected abstract void process();

    @Override
    public void run() {
        try {
            process();
        } catch (Throwable th) {
            LOGGER.log(Level.SEVERE, "Agent task " + name + " failed", th);
        }
    }
}
