/*
 * Checks the tagged prefixes ZSecDevAlarm puts before alarm and notification messages.
 */
package com.zoho.security.devalarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ZSecDevAlarmTest {

    @Test
    void prefixesTheKindModuleAndCode() {
        // Each message is the kind tag, then the module and code in brackets, a space and the
        // text; the module follows the code, CORE or SF here.
        assertEquals("ZSEC_DEV_ALARM [CORE.HEARTBEAT_UPDATE_FAILED] retry 3",
                ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.HEARTBEAT_UPDATE_FAILED, "retry 3"));
        assertEquals("ZSEC_DEV_NOTIFICATION [CORE.HEARTBEAT_INTERVAL_UPDATED] 60000",
                ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.HEARTBEAT_INTERVAL_UPDATED, "60000"));
        // An empty text still leaves the trailing space.
        assertEquals("ZSEC_DEV_ALARM [SF.FILTER_ALREADY_REGISTERED] ",
                ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.FILTER_ALREADY_REGISTERED, ""));
    }
}
