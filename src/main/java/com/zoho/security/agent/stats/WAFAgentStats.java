/*
 * The agent's request statistics, counted in one-minute windows and published by the stats
 * publisher once a window has ended. http_api_access counts finished API accesses (TOTAL, BLOCKED,
 * SUSPECTED) per window, and per configured API as well when per-API stats are on; http_api_attack
 * counts HTTP-firewall rule hits per API, rule, attack kind and outcome.
 */
package com.zoho.security.agent.stats;

import com.zoho.security.api.http.HttpAPIAccess;
import com.zoho.security.api.http.WAFAppHttpAPI;
import com.zoho.security.api.http.WAFStatus;
import com.zoho.security.util.stats.Measurement;
import com.zoho.security.util.stats.StatsAccumulator;
import com.zoho.security.util.stats.StatsKeyBase;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class WAFAgentStats {

	static final Duration WINDOW = Duration.ofMinutes(1);

	public static final Measurement HTTP_API_ACCESS = new Measurement("http_api_access", WINDOW, "TOTAL", "BLOCKED", "SUSPECTED");
	public static final Measurement HTTP_API_ATTACK = new Measurement("http_api_attack", WINDOW, "COUNT");

	private static final int TOTAL = 0;
	private static final int BLOCKED = 1;
	private static final int SUSPECTED = 2;

	private final StatsAccumulator<HttpAPIAccessStat> apiAccessStats = new StatsAccumulator<>(HTTP_API_ACCESS);
	private final StatsAccumulator<HttpAPIAttackStat> apiAttackStats = new StatsAccumulator<>(HTTP_API_ATTACK);

	public Collection<StatsAccumulator> getStatsAccumulators() {
		return Collections.unmodifiableList(Arrays.<StatsAccumulator>asList(apiAccessStats, apiAttackStats));
	}

	/**
	 * Counts the access in the window's total, and per API when perApiStats is set and the access
	 * matched a configured API.
	 */
	public void addAPIAccess(HttpAPIAccess httpAPIAccess, boolean perApiStats) {
		long now = System.currentTimeMillis();
		count(new HttpAPIAccessStat(null, now), httpAPIAccess.getStatus());
		WAFAppHttpAPI api = httpAPIAccess.getHttpAPIRule();
		if (perApiStats && api != null) {
			count(new HttpAPIAccessStat(api, now), httpAPIAccess.getStatus());
		}
	}

	public void addHttpAPIAttackStat(HttpAPIAttackStat httpAPIAttackStat) {
		apiAttackStats.increment(httpAPIAttackStat, 0);
	}

	private void count(HttpAPIAccessStat key, WAFStatus status) {
		apiAccessStats.increment(key, TOTAL);
		if (status == WAFStatus.blocked) {
			apiAccessStats.increment(key, BLOCKED);
		} else if (status == WAFStatus.suspected) {
			apiAccessStats.increment(key, SUSPECTED);
		}
	}

	/**
	 * The window total has every field null; a per-API key names the API.
	 */
	public static final class HttpAPIAccessStat extends StatsKeyBase {

		public final String apiName;
		public final String path;
		public final String method;

		HttpAPIAccessStat(WAFAppHttpAPI api, long timestampMillis) {
			super(HTTP_API_ACCESS, timestampMillis);
			this.apiName = api == null ? null : api.getName();
			this.path = api == null ? null : api.getPath();
			this.method = api == null ? null : api.getMethod();
		}
	}
}
