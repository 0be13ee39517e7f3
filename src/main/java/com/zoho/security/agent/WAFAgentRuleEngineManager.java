/*
 * Registers the agent's rule actions, the first step of loading a configuration: rules read from
 * the configuration name their action by TYPE (BLOCK or EVENT) and newAction builds it. BLOCK stops
 * the request; EVENT is the agent's event action, which queues the event on the task manager of the
 * broker given to init, so init must run before any rule is read.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.core.rule.action.EventAction;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.rule.action.Action;
import com.zoho.security.core.rule.action.BlockAction;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.FunctionWithException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WAFAgentRuleEngineManager {

    public static final String ACTION_TYPE = "TYPE";

    private static final Map<Action.ACTION_TYPE, FunctionWithException<DataFormat<?>, ? extends Action, Exception>> ACTION_FACTORIES = new ConcurrentHashMap<>();

    private WAFAgentRuleEngineManager() {
    }

    public static void init(AgentBroker agentBroker) throws RuleException {
        if (agentBroker == null) {
            throw new RuleException(WAFConfigurationErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED, "No agent broker");
        }
        ACTION_FACTORIES.put(Action.ACTION_TYPE.BLOCK, data -> new BlockAction());
        ACTION_FACTORIES.put(Action.ACTION_TYPE.EVENT, data -> new EventAction(agentBroker, data));
    }

    /**
     * @param data the action's configuration, with its TYPE
     * @throws RuleException for an unknown or unregistered type, or invalid action data
     */
    public static Action newAction(DataFormat<?> data) throws RuleException {
        String type = data == null ? null : data.getString(ACTION_TYPE);
        FunctionWithException<DataFormat<?>, ? extends Action, Exception> factory = null;
        try {
            factory = type == null ? null : ACTION_FACTORIES.get(Action.ACTION_TYPE.valueOf(type.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            // handled below as an unknown type
        }
        if (factory == null) {
            throw new RuleException(WAFConfigurationErrorCode.HTTP_REQUEST_RULE_INITIALIZATION_FAILED, "Unknown rule action type: " + type);
        }
        try {
            return factory.apply(data);
        } catch (Exception e) {
            throw new RuleException(WAFConfigurationErrorCode.HTTP_REQUEST_RULE_INITIALIZATION_FAILED, e);
        }
    }
}
