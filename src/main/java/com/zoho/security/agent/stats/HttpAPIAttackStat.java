/*
 * The key one HTTP-firewall rule hit is counted under in the agent stats: the matched API's path,
 * method and action parameter (null when no configured API matched), the rule id, the attack kind
 * and whether the request was blocked or only suspected, within the current stats window.
 */
package com.zoho.security.agent.stats;

import com.zoho.security.api.http.WAFStatus;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.util.stats.StatsKeyBase;

public class HttpAPIAttackStat extends StatsKeyBase {

	public final String path;
	public final String method;
	public final String actionParam;
	public final long ruleId;
	public final AttackMeta attackMeta;
	public final WAFStatus status;

	public HttpAPIAttackStat(String path, String method, String actionParam, long ruleId, AttackMeta attackMeta, WAFStatus status) {
		super(WAFAgentStats.HTTP_API_ATTACK, System.currentTimeMillis());
		this.path = path;
		this.method = method;
		this.actionParam = actionParam;
		this.ruleId = ruleId;
		this.attackMeta = attackMeta;
		this.status = status;
	}
}
