/*
 * What a rule does when it matches: ALLOW lets the request through (allow lists), BLOCK refuses
 * it, EVENT lets it through and reports it. BlockAction and EventAction are the actions the HTTP
 * firewall acts on.
 */
package com.zoho.security.core.rule.action;

public class Action {

    public enum ACTION_TYPE {
        ALLOW,
        BLOCK,
        EVENT
    }

    private final ACTION_TYPE type;

    public Action(ACTION_TYPE type) {
        this.type = type;
    }

    public ACTION_TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
