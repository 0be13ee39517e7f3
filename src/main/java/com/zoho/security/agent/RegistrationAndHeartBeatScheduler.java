/*
 * Periodic task that registers the agent with the server, or sends a heartbeat once the agent is
 * registered, and then applies the returned configuration. Each run holds the broker's heartbeat
 * lock and refreshes the store. It then stops early in offline mode, or while the offline window
 * is unexpired, in which case it falls back to the build configuration. A call failure either
 * wipes the remote configuration when the server reports the agent as not found, or raises the
 * retry count and reschedules the task with a back-off delay from getDelayTime.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.util.constant.AgentBootConfigurationConstant;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistrationAndHeartBeatScheduler extends WAFAgentPeriodicScheduleTask {

    private static final Logger LOGGER = Logger.getLogger(RegistrationAndHeartBeatScheduler.class.getName());
    private static final long DELAY_1_HOUR = TimeUnit.HOURS.toMillis(1);
    public static final String WAF_AGENT_NOT_FOUND = "WAF_AGENT_NOT_FOUND";

    private AgentBroker agentBroker;
    /**
     * True only for a first run that was requested as instant; that run ignores an in-progress
     * push, and the flag is cleared afterwards.
     */
    private boolean instantSync = false;


    RegistrationAndHeartBeatScheduler(AgentBroker agentBroker, long delayTime, boolean instantSync) {
        super("zsec_agent_heart_beat", agentBroker.getAgentBootConfig().getHeartBeatIntervalTime(), delayTime);
        this.agentBroker = agentBroker;
        this.instantSync = instantSync;
    }

    @Override
    protected void process() {
        LOGGER.log(Level.FINE, "Agent Registration - HeartBeat started");
        // Regular runs give way to a running push. The instant run goes ahead regardless and
        // clears the flag, so later runs of this instance check for a push again.
        if (!instantSync) {
            if (agentBroker.getPushInProgress()) {
                LOGGER.log(Level.WARNING, "PUSH IN PROGRESS so skipped");
                return;
            }
        } else {
            LOGGER.log(Level.SEVERE, "IMMEDIATE sync is being triggered");
            instantSync = false;//Turn off immediate 1st time flag
        }

        synchronized (agentBroker.getHeartBeatLockObj()) {
            long startTime = System.currentTimeMillis();
            try {
                // Positive while the offline-mode expiry lies in the future; for example, an
                // expiry of 1,000,000 ms with a start of 400,000 ms gives 600,000 > 0, so no
                // server call is made.
                long nextHeartbeatTime = agentBroker.getAgentBootConfig().getOfflineModeExpiryTimestamp() - startTime;
                WAFAgentHeartBeat heartBeat = agentBroker.getAgentStateManager().getHeartBeat();
                try {
                    // Store update failures are logged and ignored so they never block the server
                    // call.
                    agentBroker.updateStore(false);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "File access update failed with exception.", e);
                }

                if (AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.OFFLINE.equals(agentBroker.getAgentBootConfig().getAgentMode())) {
                    return;
                }

                if (nextHeartbeatTime > 0) {
                    LOGGER.log(Level.WARNING, "HeartBeat skipped. Registration call status:{0}. Heart Beat disabled till:{1} ",
                            new Object[]{heartBeat.isAgentRegistered(), agentBroker.getAgentBootConfig().getOfflineModeExpiryTimestamp()});

                    //If WAF only config is current config then no need to replace
                    if (!agentBroker.getConfigurationManager().isBuildConfigOnlyRunning()) {
                        agentBroker.getConfigurationManager().setBuildConfigAsCurrentConfig();
                    }
                    return;
                }

                //If only the build config is running, reinitialize the remote configuration before the call.
                if (agentBroker.getConfigurationManager().isBuildConfigOnlyRunning()) {
                    LOGGER.log(Level.INFO, "Remote configuration re-initialisation STARTED");
                    agentBroker.getConfigurationManager().reInitRemoteConfiguration();
                }

                WAFAppConfigRequest heartBeatOrRegistrationReq = getConfigRequest(heartBeat);
                WAFConfigurationUpdater configUpdater = new WAFConfigurationUpdater(heartBeatOrRegistrationReq, agentBroker);
                configUpdater.sendRequestAndUpdateConfig();
                // Checks the same heartbeat object that chose the registration path, so this
                // branch runs after a successful registration call and starts the online
                // schedulers.
                if (!heartBeat.isAgentRegistered()) {
                    agentBroker.getAgentStateManager().setAgentRegistrationValid();
                    agentBroker.initOnlineAgentSchedulers();
                }

            } catch (WAFAgentServerCallException e) {
                LOGGER.log(Level.SEVERE, "Agent HeartBeat FAILED with exception.  Time taken :" + (System.currentTimeMillis() - startTime) + "ms", e);
                try {

                    // A not-found reply is final: the code reverts to the build config, clears the
                    // cached remote config and invalidates registration without scheduling a
                    // retry.
                    if (WAF_AGENT_NOT_FOUND.equals(e.getMessage())) {
                        agentBroker.getConfigurationManager().setBuildConfigAsCurrentConfig();
                        agentBroker.getConfigurationManager().clearRemoteConfigStore();
                        agentBroker.getAgentStateManager().setAgentRegistrationAndConfigAsInValid();
                        return;
                    }
                    AgentStateManager dataStore = agentBroker.getAgentStateManager();
                    dataStore.increaseHeartBeatRetry();
                    long delayTime = getDelayTime(dataStore.getHeartBeat());
                    // Restarts this task with the back-off delay and instantSync false, so the
                    // rescheduled run still gives way to pushes.
                    agentBroker.getTaskManager().reInitRegistrationAndHeartBeatScheduler(delayTime, false);
                } catch (Throwable exp) {
                    LOGGER.log(Level.SEVERE, "Increase heartBeat retry failed with WAFAgentException, Time taken :" + (System.currentTimeMillis() - startTime) + "ms", exp);
                }
            } catch (Throwable th) {
                LOGGER.log(Level.SEVERE, "Agent Registration - HeartBeat had unexpected error", th);
            }
            LOGGER.log(Level.FINE, "Agent Registration - HeartBeat ended");
        }
    }

    private WAFAppConfigRequest getConfigRequest(WAFAgentHeartBeat agentHeartBeat) {
        if (agentHeartBeat.isAgentRegistered()) {
            return new WAFAppConfigRequest(agentBroker, "/zsec/agent/v1/heartBeat");
        } else {
            return new WAFAppConfigRequest(agentBroker, "/zsec/agent/v1/registration");
        }

    }

    private long getDelayTime(WAFAgentHeartBeat agentHeartBeat) {

        int retryCount = agentHeartBeat.getRetry();

        long intervalTime = agentBroker.getAgentBootConfig().getHeartBeatIntervalTime();

        // Back-off by retry count, using integer arithmetic. With a 900,000 ms interval, retry 2
        // stays at 900,000, retry 5 gives 1,170,000, retry 25 gives 1,530,000, retry 33 gives
        // 1,800,000 and retry 36 gives 5,400,000 before the cap.
        if (retryCount <= 3) {
            intervalTime += 0;
        } else if (retryCount <= 10) {
            intervalTime += (intervalTime * 30 / 100); //(30% increase)
        } else if (retryCount <= 20) {
            intervalTime += (intervalTime * 50 / 100); //(50% increase)
        } else if (retryCount <= 30) {
            intervalTime += (intervalTime * 70 / 100); //(70% increase)
        } else if (retryCount <= 35) {
            intervalTime += (intervalTime); // (100% increase)
        } else {
            intervalTime = (6 * intervalTime); // (6 times the interval)
        }

        // Caps every delay at one hour, so the 5,400,000 ms example becomes 3,600,000; a
        // configured interval already above an hour is also cut, even with few retries.
        if (intervalTime > DELAY_1_HOUR) {
            intervalTime = DELAY_1_HOUR;
        }

        return intervalTime;

    }

}
