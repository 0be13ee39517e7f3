/*
 * One attack seen by the agent, as reported to the control server's live attack endpoint
 * (LiveAttackSender): what was detected (attack name, rule id, action taken) and on which request
 * (method, path, remote address, time).
 */
package com.zoho.security.agent.attack;

import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

public final class LiveAttack {

    public static final String ATTACK = "ATTACK";
    public static final String RULE_AUTO_ID = "RULE_AUTO_ID";
    public static final String ACTION = "ACTION";
    public static final String METHOD = "METHOD";
    public static final String PATH = "PATH";
    public static final String REMOTE_IP = "REMOTE_IP";
    public static final String TIME = "TIME";

    private final String attack;
    private final long ruleAutoId;
    private final String action;
    private final String method;
    private final String path;
    private final String remoteIp;
    private final long time;

    public LiveAttack(String attack, long ruleAutoId, String action, String method, String path, String remoteIp, long time) {
        this.attack = attack;
        this.ruleAutoId = ruleAutoId;
        this.action = action;
        this.method = method;
        this.path = path;
        this.remoteIp = remoteIp;
        this.time = time;
    }

    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(ATTACK, attack);
        data.put(RULE_AUTO_ID, ruleAutoId);
        data.put(ACTION, action);
        data.put(METHOD, method);
        data.put(PATH, path);
        data.put(REMOTE_IP, remoteIp);
        data.put(TIME, time);
        return data;
    }
}
