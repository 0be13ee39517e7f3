/*
 * Users the control server has marked as threat actors, mapped to the threat actor each belongs
 * to. No configuration section delivers it yet, so the configuration DAO hands out none.
 */
package com.zoho.security.agent;

import java.util.Collections;
import java.util.Map;

public class WAFUserThreatActorMap {

    private final Map<String, String> userThreatActors;

    public WAFUserThreatActorMap(Map<String, String> userThreatActors) {
        this.userThreatActors = userThreatActors == null ? Collections.emptyMap() : Collections.unmodifiableMap(userThreatActors);
    }

    /**
     * @return the threat actor the user belongs to, or null
     */
    public String getThreatActor(String user) {
        return user == null ? null : userThreatActors.get(user);
    }
}
