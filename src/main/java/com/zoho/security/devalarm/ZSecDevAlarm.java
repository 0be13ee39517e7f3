/*
 * Builds tagged log text for developer alarms and notifications. Each Code fixes its prefix when
 * the enum is constructed, from its Kind prefix, its Module and its own constant name, and
 * getMessage prepends that prefix.
 */
package com.zoho.security.devalarm;

public final class ZSecDevAlarm {

    public enum Kind {
        ALARM("ZSEC_DEV_ALARM "),
        NOTIFICATION("ZSEC_DEV_NOTIFICATION ");

        private final String prefix;

        Kind(String prefix) {
            this.prefix = prefix;
        }
    }

    public enum Module {
        CORE,
        SF,
        AFW,
        APISEC,
        AMW,
        CAPTCHA,
        RASP,
        TIP
    }

    public enum Code {

        AGENT_BROKER_INIT(Module.CORE),
        HEARTBEAT_UPDATE_FAILED(Module.CORE),
        TIMED_OFFLINE_UPDATE_FAILED(Module.CORE),
        STORE_DELETE_FAILED(Module.CORE),
        THREAD_LOCAL_LEAK(Module.CORE),
        NULL_CURRENT_CONFIG(Module.CORE),
        INVALID_HEARTBEAT_INTERVAL(Module.CORE),
        INVALID_ZSEC_CONFIGURATION(Module.CORE),
        HEARTBEAT_INTERVAL_UPDATED(Module.CORE, Kind.NOTIFICATION),

        POST_REQUEST_TASK_FAILED(Module.SF),
        TEMP_FILE_CLEANUP_FAILED(Module.SF),
        FILTER_ALREADY_REGISTERED(Module.SF);

        private final String prefix;

        /**
         * A Code declared with only a module is an ALARM; in the shown constants only
         * HEARTBEAT_INTERVAL_UPDATED is a NOTIFICATION.
         */
        Code(Module module) {
            this(module, Kind.ALARM);
        }

        Code(Module module, Kind kind) {
            // For example, HEARTBEAT_UPDATE_FAILED gets "ZSEC_DEV_ALARM
            // [CORE.HEARTBEAT_UPDATE_FAILED] ", and the message follows after the space.
            this.prefix = kind.prefix + "[" + module.name() + "." + this.name() + "] ";
        }
    }

    private ZSecDevAlarm() {
    }

    public static String getMessage(Code code, String message) {
        return code.prefix + message;
    }
}
