/*
 * Runs the agent's background work on one WAFAgentScheduler: the registration and heartbeat task,
 * the event queue and its flusher, and, once the agent is registered with its control server, the
 * package and stats reports and the live attack queue with its sender. initSchedulers applies a
 * (new) configuration: the pool size, whether events are queued, the queue's capacity and the
 * transfer APIs the flusher hands events to, and whether the rate-limit Redis latency is logged.
 * Events added while the queue is full are dropped (addEventToQueue answers false). Scheduler
 * access is synchronized, because the scheduler's registry is not thread-safe.
 */
package com.zoho.security.agent;

import com.adventnet.iam.security.DbCacheMetricsMonitoring;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.agent.attack.LiveAttack;
import com.zoho.security.agent.attack.LiveAttackSender;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.security.util.constant.AppConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManager {

    private static final Logger LOGGER = Logger.getLogger(TaskManager.class.getName());

    /**
     * How often queued events are handed to the transfer APIs.
     */
    static final long EVENT_QUEUE_FLUSH_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    /**
     * How often queued live attacks are sent to the control server.
     */
    static final long LIVE_ATTACK_QUEUE_FLUSH_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    private final AgentBroker agentBroker;
    private final WAFAgentScheduler scheduler;
    private volatile EventQueue eventQueue;
    private volatile BlockingQueue<LiveAttack> liveAttackQueue;

    public TaskManager(AgentBroker agentBroker) {
        this.agentBroker = agentBroker;
        // Daemon threads that carry no thread-locals of the thread that starts the agent (a
        // container's request thread, say) and load classes with the agent's own loader.
        this.scheduler = WAFAgentScheduler.detached(AppConstant.AGENT_SCHEDULER_POOL_SIZE_DV);
    }

    /**
     * @return the event queue, or null while events are not queued
     */
    public EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * Queues a blocked or suspected attack for the control server. The queue is made when the agent
     * first registers online and stays when it falls back: attacks seen meanwhile are still queued
     * and go with the sender's next batch.
     * @return false before the agent first registers online (no queue yet), or when the queue is
     *         full and the attack was dropped
     */
    public boolean addLiveAttackToQueue(LiveAttack liveAttack) {
        BlockingQueue<LiveAttack> queue = this.liveAttackQueue;
        if (queue == null) {
            return false;
        }
        boolean added = queue.offer(liveAttack);
        if (!added) {
            LOGGER.log(Level.WARNING, "Live attack queue is full ({0}); live attack dropped", queue.size());
        }
        return added;
    }

    /**
     * (Re)starts the registration and heartbeat task after the delay; instantSync makes its first
     * run go ahead even while a push is in progress.
     */
    public void reInitRegistrationAndHeartBeatScheduler(long delayMillis, boolean instantSync) {
        synchronized (scheduler) {
            scheduler.scheduleOrReplaceTask(new RegistrationAndHeartBeatScheduler(agentBroker, delayMillis, instantSync));
        }
    }

    /**
     * Runs the task once on a pool thread, untracked.
     */
    void runOnce(Runnable task) {
        scheduler.runOnce(task);
    }

    void initSchedulers(SystemFirewallConfiguration systemConfiguration) {
        if (systemConfiguration == null) {
            return;
        }
        int poolSize = systemConfiguration.getAgentSchedulerPoolSize();
        synchronized (scheduler) {
            scheduler.setPoolSize(poolSize > 0 ? poolSize : AppConstant.AGENT_SCHEDULER_POOL_SIZE_DV);
        }
        initEventQueue(systemConfiguration);
        initRateLimitRedisMetricsPublisher(systemConfiguration);
    }

    /**
     * Logs the latency of the rate-limit Redis pools every ten minutes while
     * rate.limit.redis.metrics.publisher.enable is on (DbCacheMetricsMonitoring, over the pools of
     * the agent's current configuration).
     */
    private void initRateLimitRedisMetricsPublisher(SystemFirewallConfiguration systemConfiguration) {
        synchronized (scheduler) {
            if (!systemConfiguration.isRateLimitRedisMetricsPublisherEnabled()) {
                stopTask(AppConstant.RATE_LIMIT_REDIS_METRICS_PUBLISH_SCHEDULER_NAME);
            } else if (!scheduler.isScheduled(AppConstant.RATE_LIMIT_REDIS_METRICS_PUBLISH_SCHEDULER_NAME)) {
                SecurityFilterProperties agentScope = new SecurityFilterProperties();
                agentScope.setAgentBroker(agentBroker);
                DbCacheMetricsMonitoring monitoring = new DbCacheMetricsMonitoring(true, AppConstant.RATE_LIMIT_REDIS_METRICS_PUBLISH_SCHEDULE_TIME, agentScope);
                schedulePeriodicTask(AppConstant.RATE_LIMIT_REDIS_METRICS_PUBLISH_SCHEDULER_NAME, monitoring.getScheduleTime(), monitoring.getScheduleTime(),
                        monitoring);
            }
        }
    }

    private void initEventQueue(SystemFirewallConfiguration systemConfiguration) {
        EventQueue current = this.eventQueue;
        if (systemConfiguration.getEventConfiguration() == null || !systemConfiguration.isEventQueueEnabled()) {
            this.eventQueue = null;
            stopTask(AppConstant.AGENT_EVENT_QUEUE_SCHEDULER_NAME);
            if (current != null) {
                current.flush();
            }
            return;
        }
        List<WAFOrgEventTransferAPI> transferAPIs = systemConfiguration.getEventQueueTransferAPIs();
        int size = systemConfiguration.getEventQueueSize();
        if (current == null || current.capacity != size) {
            EventQueue queue = new EventQueue(size, transferAPIs);
            if (current != null) {
                // Events still waiting move to the new queue; what no longer fits is handed over now.
                current.moveTo(queue);
            }
            this.eventQueue = queue;
        } else {
            current.setTransferAPIs(transferAPIs);
        }
        synchronized (scheduler) {
            if (!scheduler.isScheduled(AppConstant.AGENT_EVENT_QUEUE_SCHEDULER_NAME)) {
                scheduler.scheduleOrReplaceTask(new EventQueueFlusher());
            }
        }
    }

    /**
     * Reports that need a registered agent: the agent's packages (once), the agent stats (every
     * five minutes, when enabled) and the live attacks queued meanwhile (every 30 seconds).
     */
    void initOnlineSchedulers(SystemFirewallConfiguration systemConfiguration) {
        synchronized (scheduler) {
            if (systemConfiguration.isPackageWAFMilestoneDiscoveryEnabled() || systemConfiguration.isPackageCACertsDiscoveryEnabled()) {
                scheduler.scheduleOrReplaceTask(new WAFAgentScheduleTask(AppConstant.AGENT_PACKAGE_SCHEDULER_NAME) {
                    @Override
                    protected void process() {
                        try {
                            new WAFAgentPackageNotifier(agentBroker).send();
                        } catch (WAFAgentException e) {
                            LOGGER.log(Level.SEVERE, "Agent packages could not be reported", e);
                        }
                    }
                });
            }
            if (systemConfiguration.isAgentStatsEnabled()) {
                schedulePeriodicTask(AppConstant.STATS_PUBLISH_SCHEDULER_NAME, AppConstant.STATS_PUBLISH_SCHEDULE_TIME, AppConstant.STATS_PUBLISH_SCHEDULE_TIME, () -> {
                    try {
                        new WAFAgentStatsPublisher(agentBroker, agentBroker.getCacheManager().getAgentStats()).send();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Agent stats could not be published", e);
                    }
                });
            } else {
                stopTask(AppConstant.STATS_PUBLISH_SCHEDULER_NAME);
            }
            if (systemConfiguration.isDependencyEvidenceNotifierEnabled()) {
                if (!scheduler.isScheduled(AppConstant.DEPENDENCY_EVIDENCE_NOTIFIER_SCHEDULER_NAME)) {
                    WAFAgentDependencyEvidenceNotifier.getPackageListfromLocalCacheStore(agentBroker.getAgentStateManager());
                    schedulePeriodicTask(AppConstant.DEPENDENCY_EVIDENCE_NOTIFIER_SCHEDULER_NAME, AppConstant.DEPENDENCY_EVIDENCE_NOTIFIER_SCHEDULE_TIME, 0,
                            () -> new WAFAgentDependencyEvidenceNotifier(agentBroker).sendEvidence());
                }
            } else {
                stopTask(AppConstant.DEPENDENCY_EVIDENCE_NOTIFIER_SCHEDULER_NAME);
            }
            initLiveAttackQueue(systemConfiguration.getLiveAttackQueueSize());
        }
    }

    /**
     * A queue of live.attack.queue.size; attacks still waiting move to a new queue of another size
     * as far as they fit.
     */
    private void initLiveAttackQueue(int size) {
        BlockingQueue<LiveAttack> current = this.liveAttackQueue;
        if (current == null || current.size() + current.remainingCapacity() != size) {
            BlockingQueue<LiveAttack> queue = new ArrayBlockingQueue<>(size);
            if (current != null) {
                current.drainTo(queue, size);
            }
            this.liveAttackQueue = queue;
        }
        schedulePeriodicTask(AppConstant.AGENT_LIVE_ATTACK_QUEUE_SCHEDULER_NAME, LIVE_ATTACK_QUEUE_FLUSH_INTERVAL, LIVE_ATTACK_QUEUE_FLUSH_INTERVAL,
                this::sendLiveAttacks);
    }

    /**
     * Sends the queued live attacks to the control server in one batch; a batch that fails is
     * logged and dropped.
     */
    void sendLiveAttacks() {
        List<LiveAttack> batch = new ArrayList<>();
        liveAttackQueue.drainTo(batch);
        if (!batch.isEmpty()) {
            try {
                new LiveAttackSender(agentBroker, batch).send();
            } catch (IOException | WAFAgentException e) {
                LOGGER.log(Level.SEVERE, "Live attacks could not be reported", e);
            }
        }
    }

    /**
     * Runs the work every periodMillis, first after initialDelayMillis, under the task name; a task
     * of that name already scheduled is left as it is.
     */
    void schedulePeriodicTask(String taskName, long periodMillis, long initialDelayMillis, Runnable work) {
        synchronized (scheduler) {
            if (!scheduler.isScheduled(taskName)) {
                scheduler.scheduleOrReplaceTask(new WAFAgentPeriodicScheduleTask(taskName, periodMillis, initialDelayMillis) {
                    @Override
                    protected void process() {
                        work.run();
                    }
                });
            }
        }
    }

    void stopTask(String taskName) {
        synchronized (scheduler) {
            if (scheduler.isScheduled(taskName)) {
                try {
                    scheduler.stopTask(taskName);
                } catch (WAFAgentException e) {
                    LOGGER.log(Level.WARNING, "Agent task {0} could not be stopped", taskName);
                }
            }
        }
    }

    /**
     * Stops every task; queued events are handed over first.
     */
    void shutdown() {
        EventQueue queue = this.eventQueue;
        if (queue != null) {
            queue.flush();
        }
        synchronized (scheduler) {
            scheduler.shutdown();
        }
    }

    private final class EventQueueFlusher extends WAFAgentPeriodicScheduleTask {

        EventQueueFlusher() {
            super(AppConstant.AGENT_EVENT_QUEUE_SCHEDULER_NAME, EVENT_QUEUE_FLUSH_INTERVAL, EVENT_QUEUE_FLUSH_INTERVAL);
        }

        @Override
        protected void process() {
            EventQueue queue = eventQueue;
            if (queue != null) {
                queue.flush();
            }
        }
    }

    /**
     * Events waiting to be handed to the transfer APIs.
     */
    public static final class EventQueue {

        private final int capacity;
        private final BlockingQueue<WAFOrgEvent> events;
        private volatile List<WAFOrgEventTransferAPI> transferAPIs;

        EventQueue(int capacity, List<WAFOrgEventTransferAPI> transferAPIs) {
            this.capacity = capacity;
            this.events = new ArrayBlockingQueue<>(capacity);
            this.transferAPIs = transferAPIs != null ? transferAPIs : Collections.emptyList();
        }

        /**
         * @return false when the queue is full and the event was dropped
         */
        public boolean addEventToQueue(WAFOrgEvent event) {
            if (event == null) {
                return false;
            }
            boolean added = events.offer(event);
            if (!added) {
                LOGGER.log(Level.WARNING, "Event queue is full ({0}); event {1} dropped", new Object[] { capacity, event.getEventName() });
            }
            return added;
        }

        public int size() {
            return events.size();
        }

        void setTransferAPIs(List<WAFOrgEventTransferAPI> transferAPIs) {
            this.transferAPIs = transferAPIs != null ? transferAPIs : Collections.emptyList();
        }

        void moveTo(EventQueue target) {
            WAFOrgEvent event;
            while ((event = events.poll()) != null) {
                if (!target.events.offer(event)) {
                    transfer(Collections.singletonList(event));
                }
            }
        }

        /**
         * Hands every waiting event to each transfer API; one API failing does not stop the others.
         */
        void flush() {
            List<WAFOrgEvent> batch = new ArrayList<>();
            events.drainTo(batch);
            if (!batch.isEmpty()) {
                transfer(batch);
            }
        }

        private void transfer(List<WAFOrgEvent> batch) {
            for (WAFOrgEventTransferAPI transferAPI : transferAPIs) {
                try {
                    transferAPI.transfer(batch);
                } catch (Throwable th) {
                    LOGGER.log(Level.SEVERE, "Event transfer API " + transferAPI.getName() + " failed", th);
                }
            }
        }
    }
}
