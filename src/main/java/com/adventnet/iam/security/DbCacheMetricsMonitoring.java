/*
 * Logs latency statistics, on a schedule, for each DbCacheTimerMetrics timer whose pool has cache
 * configurations in the filter properties. init schedules run on the shared WAF scheduler at a
 * fixed rate with no initial delay. reInit cancels the current schedule, letting a pass already
 * running finish, and schedules again, so a changed scheduleTime takes effect. Timers that report
 * zero for both Min and Max are skipped.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;

import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.distribution.ValueAtPercentile;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbCacheMetricsMonitoring implements Runnable {
  
  private static final Logger LOGGER = Logger.getLogger(DbCacheMetricsMonitoring.class.getName());
  private ScheduledFuture<?> handle;
  private long scheduleTime;
  private boolean enable;
  private SecurityFilterProperties securityFilterProperties;
  
  public DbCacheMetricsMonitoring(boolean enable, long scheduleTime, SecurityFilterProperties securityFilterProperties) {
    this.setEnable(enable);
    this.scheduleTime = scheduleTime;
    this.securityFilterProperties = securityFilterProperties;
  }
  
  public void init() {
    // The period is read in milliseconds and must be positive, or scheduleAtFixedRate throws
    // IllegalArgumentException.
    handle = SecurityUtil.getWafScheduler().scheduleAtFixedRate(this, 0, getScheduleTime(), TimeUnit.MILLISECONDS);
  }
  
  /**
   * Requires init to have run first, because it cancels the stored handle.
   */
  void reInit() {
    handle.cancel(false);
    init();
  }
  
  @Override
  public void run() {
    for (DbCacheTimerMetrics metrics : DbCacheTimerMetrics.values()) {
      List<CacheConfiguration> cacheConfigurationList = securityFilterProperties.getCacheConfigurationList(metrics.getPoolName().name());
      // Pools with no cache configuration are skipped entirely.
      if(cacheConfigurationList != null) {
        Timer timer = metrics.getTimer();
        double max = timer.max(TimeUnit.MILLISECONDS);
        double avg = timer.mean(TimeUnit.MILLISECONDS);
        long count = timer.count();
        double sum = timer.totalTime(TimeUnit.MILLISECONDS);
        // Reports the first configured percentile of a snapshot as Min.
        double min = timer.takeSnapshot().percentileValues()[0].value(TimeUnit.MILLISECONDS);
        // Skips timers where both Min and Max are zero, so idle pools produce no output.
        if (min != 0 || max != 0) {
          StringBuilder sb = new StringBuilder();
          for (ValueAtPercentile valueAtPercentile : timer.takeSnapshot().percentileValues()) {
            double valueMillis = valueAtPercentile.value(TimeUnit.MILLISECONDS);
            sb.append(String.format("p%.0f: %f ms, ", valueAtPercentile.percentile() * 100, valueMillis));
          }

          // Logged at SEVERE, so the line shows up under the default logging thresholds.
          LOGGER.log(Level.SEVERE, "Redis cache update Metrics: {0} - Min: {1} ms, Max: {2} ms, Percentiles:{3}Avg: {4} ms, Sum: {5} ms, Count: {6}", new Object[] { timer.getId().getName(), min, max, sb.toString(), avg, sum, count });
        }
      }
    }
  }


  public long getScheduleTime() {
    return scheduleTime;
  }


  public void setScheduleTime(long time) {
    this.scheduleTime = time;
  }


  public boolean isEnable() {
    return enable;
  }


  public void setEnable(boolean enable) {
    this.enable = enable;
  }

}
