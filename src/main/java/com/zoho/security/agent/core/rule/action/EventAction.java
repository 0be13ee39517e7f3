/*
 * Pushes a rule-triggered event to the agent's event queue. When an access tracker is attached and
 * the event names an attack, it first flags the current API request as suspected. The broker
 * supplied at construction provides the task manager whose queue receives the event.
 */
package com.zoho.security.agent.core.rule.action;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.TaskManager;
import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.http.HttpAPIAccessTracker;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.rule.action.error.ActionException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.List;

public class EventAction extends com.zoho.security.core.rule.action.EventAction
{
	private final AgentBroker wafAgentBroker;
	
	public EventAction(AgentBroker wafAgentBroker, DataFormat data) throws ActionException, ConfigValidationException
	{
		super(data);
		this.wafAgentBroker = wafAgentBroker; 
	}
	
	@Override
	protected boolean pushEvent(WAFOrgEvent event)
	{
		
		// With no transaction or no tracker, flagging is skipped but the event is still queued.
		WAFAPITransaction transaction = ZSecTransaction.getAPITransaction();
		if (transaction != null)
		{
		   HttpAPIAccessTracker httpAPIAccessTracker = transaction.getHttpAPIAccessTracker();
		   if (httpAPIAccessTracker != null)
		   {
			   String attacksAsString = event.getAttack();
			   
			   if (attacksAsString != null)
			   {
				   // Attack names arrive comma-separated and only the first is recorded, so "A,B"
				   // marks the request with A.
				   List<String> attackNames = StringUtil.splitToList(",", attacksAsString);
				   AttackMeta attackMeta = AttackMeta.valueOf(attackNames.get(0));
				   httpAPIAccessTracker.suspected(attackMeta);
			   }
		   }
		}
		
		TaskManager taskManager = wafAgentBroker.getTaskManager();
		// Without a queue the event is not stored and false is returned.
		if (taskManager.getEventQueue() != null)
		{
			return taskManager.getEventQueue().addEventToQueue(event);
		}
		
		return false;
	}
}
