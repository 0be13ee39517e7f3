/*
 * Maps incoming MCP method names to a closed set of constants through a lookup table built once
 * from the constants themselves. Unmatched or null names map to UNKNOWN, and only the initialized
 * notification counts as a notification.
 */
package com.zoho.security.mcp;

import java.util.HashMap;
import java.util.Map;

/**
 * The MCP methods this server dispatches on. The wire name maps to exactly one member; any name
 * outside this set is {@link #UNKNOWN}, which is refused as an unknown method.
 *
 * @see McpRequest#getMcpMethod()
 * @see McpHandler#handle(McpRequest, McpResponse)
 */
public enum McpMethod {

    INITIALIZE("initialize"),
    PING("ping"),
    TOOLS_LIST("tools/list"),
    TOOLS_CALL("tools/call"),
    RESOURCES_LIST("resources/list"),
    RESOURCES_READ("resources/read"),
    PROMPTS_LIST("prompts/list"),
    PROMPTS_GET("prompts/get"),
    NOTIFICATION_INITIALIZED("notifications/initialized"),

    /** Any wire name outside the supported set. Never dispatched on. */
    UNKNOWN(null);

    /**
     * Declared after the constants, so values() is fully populated when the table is built during
     * class initialization.
     */
    private static final Map<String, McpMethod> BY_WIRE_NAME = byWireName();

    private final String wireName;

    McpMethod(String wireName) {
        this.wireName = wireName;
    }

    /**
     * @return the method's wire name, or {@code null} for {@link #UNKNOWN}
     */
    public String getWireName() {
        return wireName;
    }

    /**
     * @return {@code true} for the notification method
     */
    public boolean isNotification() {
        // Any other notification name maps to UNKNOWN and is acknowledged only when it carries no
        // id.
        return this == NOTIFICATION_INITIALIZED;
    }

    /**
     * Maps a wire name to its method.
     *
     * @param wireName the method name as received
     * @return the matching method, or {@link #UNKNOWN} for any other name (or {@code null})
     */
    public static McpMethod of(String wireName) {
        // Lookup is case-sensitive: "tools/list" gives TOOLS_LIST while "Tools/List" gives
        // UNKNOWN.
        McpMethod method = wireName == null ? null : BY_WIRE_NAME.get(wireName);
        return method == null ? UNKNOWN : method;
    }

    private static Map<String, McpMethod> byWireName() {
        Map<String, McpMethod> index = new HashMap<>();
        for (McpMethod method : values()) {
            // UNKNOWN has no wire name, so it never enters the table and cannot be matched by
            // name.
            if (method.wireName != null) {
                index.put(method.wireName, method);
            }
        }
        return index;
    }
}
