/*
 * Wraps a ScheduledThreadPoolExecutor with a registry, keyed by name, of scheduled agent tasks, so
 * tasks can be started, stopped, restarted or replaced by name. Each scheduling creates a tracker
 * that holds the task and its ScheduledFuture. Trackers stay in the map after a one-shot task
 * completes or a periodic one ends, which is what lets reStartTask schedule it again. Threads are
 * daemon threads named "waf_agent_scheduler", so they never keep the JVM alive. The registry is a
 * plain HashMap with no locking.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents abstraction of a scheduler thread in the agent.
 */
public class WAFAgentScheduler {
    
    private static final Logger LOGGER = Logger.getLogger(WAFAgentScheduler.class.getName());
    
    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Holds at most one tracker per task name; a later put for the same name replaces the earlier
     * tracker.
     */
    private final Map<String, WAFAgentScheduledTaskTracker> scheduledTasks = new HashMap<>();
    
    public WAFAgentScheduler(){
    	// 4 threads by default
    	this(4);
    }
    
    public WAFAgentScheduler(final int corePoolSize) {
        this(corePoolSize, newThreadFactory());
    }
    
    private WAFAgentScheduler(final int corePoolSize, final ThreadFactory threadFactory) {
    	scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory);
    	// Cancelled futures leave the work queue at once instead of waiting for their delay, and
    	// delayed tasks are dropped once shutdown is called.
    	scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
    	scheduledThreadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }
    
    public static WAFAgentScheduler detached(final int corePoolSize) {
        return new WAFAgentScheduler(corePoolSize, newDetachedThreadFactory());
    }

    public void setPoolSize(final int corePoolSize) {
    	scheduledThreadPoolExecutor.setCorePoolSize(corePoolSize);
    }
    
    boolean isScheduled(final String taskName){
    	
    	return scheduledTasks.containsKey(taskName);
    }
        
    public void scheduleTask(final WAFAgentScheduleTask task) throws WAFAgentException {
    	
    	String taskName = task.getName();
    	// A name that still has a tracker is rejected, even when its task already completed.
    	// reStartTask or scheduleOrReplaceTask can reuse such a name.
    	if(scheduledTasks.containsKey(taskName)) {
    		LOGGER.log(Level.SEVERE, "Already an instance of the agent task \"{0}\" has been scheduled", taskName); //No I18N
    		throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_SCHEDULED_ALREADY);
    	}
    	scheduleTask(task, taskName);
    }
    
    void reStartTask(String taskName) throws WAFAgentException {
    	WAFAgentScheduledTaskTracker taskTracker = trackerOf(taskName);
    	// Only a task whose future is cancelled or done is rescheduled, and a running one is left
    	// as is. An unknown name throws through trackerOf.
    	if(!taskTracker.isRunning()){
    		WAFAgentScheduleTask task = taskTracker.getTask();
    		scheduleTask(task, taskName);
    	}
    }
    
    private void scheduleTask(final WAFAgentScheduleTask task, final String taskName){
    	ScheduledFuture<?> taskFuture;
        // A schedule time of -1 means a single run after the delay. Any other value is the gap in
        // milliseconds between the end of one run and the start of the next. For example, delay
        // 1000 and time 60000 run the task after 1 s and then 60 s after each run finishes.
        if(task.getScheduleTime() == -1){
        	taskFuture = scheduledThreadPoolExecutor.schedule(task, task.getScheduleDelay(), TimeUnit.MILLISECONDS);
        }
        else {
        	taskFuture = scheduledThreadPoolExecutor.scheduleWithFixedDelay(task, task.getScheduleDelay(), task.getScheduleTime(), TimeUnit.MILLISECONDS);        	
        }
    	WAFAgentScheduledTaskTracker tracker = new WAFAgentScheduledTaskTracker(task, taskFuture);
    	scheduledTasks.put(taskName, tracker);
    }
    
    public void stopTask(final String taskName) throws WAFAgentException {
    	
    	WAFAgentScheduledTaskTracker taskTracker = trackerOf(taskName);  	
    	// cancel(true) may interrupt a thread that is running the task. The tracker is removed
    	// even when the task had already ended.
    	if(taskTracker.isRunning()){
    		ScheduledFuture<?> scheduledFuture = taskTracker.getScheduledFuture();
    		scheduledFuture.cancel(true);
    	}
    	scheduledTasks.remove(taskName);
    }
    
    public void reInitTask(final String taskName, final WAFAgentScheduleTask task) throws WAFAgentException {
    	
    	WAFAgentScheduledTaskTracker taskTracker = trackerOf(taskName); 
    	ScheduledFuture<?> scheduledFuture = taskTracker.getScheduledFuture();
    	// Cancels with interruption whatever the task's state, then registers the new task under
    	// taskName rather than under the task's own name.
    	scheduledFuture.cancel(true);
    	scheduleTask(task, taskName);
    }
    
    public void scheduleOrReplaceTask(final WAFAgentScheduleTask task){
    	
    	WAFAgentScheduledTaskTracker scheduled = scheduledTasks.get(task.getName());
    	if(scheduled != null){
    		// cancel(false) lets a run in progress finish, and the replacement is scheduled at
    		// once, so both can run together for a short time. Unlike scheduleTask, this never
    		// rejects an existing name.
    		scheduled.getScheduledFuture().cancel(false);
    	}
    	scheduleTask(task, task.getName());
    }
    
    public void runOnce(final Runnable task) {
    	
    	// Runs the task once, as soon as a pool thread is free. It is not tracked, so it can't be
    	// stopped by name.
    	scheduledThreadPoolExecutor.execute(task);		 
    }
    
    private WAFAgentScheduledTaskTracker trackerOf(final String taskName) throws WAFAgentException {
    	
    	WAFAgentScheduledTaskTracker taskTracker = scheduledTasks.get(taskName);
    	if(taskTracker == null){
    		LOGGER.log(Level.SEVERE, "Agent task \"{0}\" not scheduled", taskName); //No I18N
    		throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_NOT_SCHEDULED);
    	}
    	return taskTracker;
    	
    }
    
    public  void shutdown(){
    	
    	// Runs already in progress are allowed to finish, but pending delayed and periodic runs
    	// are not executed. Clearing the map makes later name lookups throw
    	// AGENT_TASK_NOT_SCHEDULED, and new scheduling is rejected by the executor.
    	scheduledThreadPoolExecutor.shutdown();
    	scheduledTasks.clear();
    }
    
    private class WAFAgentScheduledTaskTracker {
    	
    	private final WAFAgentScheduleTask task;

    	private final ScheduledFuture<?> scheduledFuture;
    	
    	public WAFAgentScheduledTaskTracker(final WAFAgentScheduleTask task,final ScheduledFuture<?> scheduledFuture){
    		
    		this.task = task;
    		this.scheduledFuture = scheduledFuture;
    	}

		public WAFAgentScheduleTask getTask() {
			
			return task;
		}
		
		public ScheduledFuture<?> getScheduledFuture(){
							
			return scheduledFuture;
		}
		
		public boolean isRunning(){
			
			// isDone also turns true after a periodic task throws, so a failed task counts as not
			// running and can be restarted.
			return scheduledFuture != null && !scheduledFuture.isCancelled() && !scheduledFuture.isDone();
		}
    }
    
    private static ThreadFactory newThreadFactory() {
    	return new ThreadFactory() {			
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r,"waf_agent_scheduler");
				thread.setDaemon(true);
				return thread;
			}
		};
    }

    private static ThreadFactory newDetachedThreadFactory() {
        ClassLoader libraryLoader = WAFAgentScheduler.class.getClassLoader();
        return runnable -> {
            return AccessController.doPrivileged((PrivilegedAction<Thread>) () -> {
                // Uses the current thread's group and the default stack size, and turns off
                // inheritance of thread-local values. This class's loader becomes the context
                // loader instead of the caller's.
                Thread thread = new Thread(null, runnable, "waf_agent_scheduler", 0, false);
                thread.setDaemon(true);
                thread.setContextClassLoader(libraryLoader);
                return thread;
            });
        };
    }
}
