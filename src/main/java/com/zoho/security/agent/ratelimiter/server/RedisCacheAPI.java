/*
 * The Redis calls of the rate limiter: read a counter, add to it (setting its expiry), take from it
 * (removing it at zero), and keep or drop a short-lived value. Each Redis server of a
 * CacheConfiguration gets one pooled Jedis client, made on first use. Every call's latency is
 * recorded on the DbCacheTimerMetrics timer of the configuration's pool. A failed Redis call
 * (connection, timeout, server error) surfaces as a CircuitBreakerException, on which
 * DbCacheFixedAccessInfo falls back to counting on this server alone.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.adventnet.iam.security.DbCacheTimerMetrics;
import com.zoho.zcp.cb.v300.CircuitBreakerException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.exceptions.JedisException;

public final class RedisCacheAPI {

    private static final Logger LOGGER = Logger.getLogger(RedisCacheAPI.class.getName());

    private static final int TIMEOUT_MILLIS = 2000;

    /**
     * Adds ARGV[1] and sets the expiry ARGV[2] (ms) when ARGV[3] is 1 or the key has none yet.
     */
    private static final String INCREMENT_SCRIPT = "local v = redis.call('INCRBY', KEYS[1], ARGV[1]) "
            + "if ARGV[3] == '1' or redis.call('PTTL', KEYS[1]) < 0 then redis.call('PEXPIRE', KEYS[1], ARGV[2]) end "
            + "return v";

    /**
     * Takes ARGV[1] away; a count that reaches zero or less is removed and read as 0.
     */
    private static final String DECREMENT_SCRIPT = "local v = redis.call('DECRBY', KEYS[1], ARGV[1]) "
            + "if v <= 0 then redis.call('DEL', KEYS[1]) return 0 end "
            + "return v";

    private static final Map<String, JedisPooled> CLIENTS = new ConcurrentHashMap<>();

    private RedisCacheAPI() {
    }

    private static JedisPooled client(CacheConfiguration cacheConfiguration) {
        Objects.requireNonNull(cacheConfiguration, "cacheConfiguration");
        String clientKey = cacheConfiguration.toString() + "#" + Objects.hashCode(cacheConfiguration.getPassword());
        return CLIENTS.computeIfAbsent(clientKey, key -> {
            LOGGER.log(Level.INFO, "Connecting rate limit Redis cache {0}", cacheConfiguration);
            DefaultJedisClientConfig.Builder config = DefaultJedisClientConfig.builder()
                    .timeoutMillis(TIMEOUT_MILLIS)
                    .database(cacheConfiguration.getDatabase());
            if (cacheConfiguration.getPassword() != null) {
                config.password(cacheConfiguration.getPassword());
            }
            return new JedisPooled(new HostAndPort(cacheConfiguration.getHost(), cacheConfiguration.getPort()), config.build());
        });
    }

    private static <T> T timed(CacheConfiguration cacheConfiguration, Supplier<T> call) {
        DbCacheTimerMetrics metrics = DbCacheTimerMetrics.forPool(cacheConfiguration.getPoolName());
        try {
            return metrics == null ? call.get() : metrics.getTimer().record(call);
        } catch (JedisException e) {
            LOGGER.log(Level.WARNING, "Rate limit Redis cache {0} failed: {1}", new Object[] {cacheConfiguration, e.toString()});
            throw new CircuitBreakerException("Redis call failed on " + cacheConfiguration, e);
        }
    }

    /**
     * @return the value, or null when the key does not exist
     */
    public static String getValue(String key, CacheConfiguration cacheConfiguration) {
        return timed(cacheConfiguration, () -> client(cacheConfiguration).get(key));
    }

    /**
     * Adds to a counter, creating it at zero when absent.
     *
     * @param expiryInMillis how long the counter lives; set when it has no expiry yet, or on every
     *                       call when refreshExpiry is true
     * @return the counter after the addition
     */
    public static long incrementBy(String key, long count, long expiryInMillis, boolean refreshExpiry, CacheConfiguration cacheConfiguration) {
        Object result = timed(cacheConfiguration, () -> client(cacheConfiguration).eval(INCREMENT_SCRIPT, Collections.singletonList(key),
                Arrays.asList(Long.toString(count), Long.toString(Math.max(1, expiryInMillis)), refreshExpiry ? "1" : "0")));
        return ((Number) result).longValue();
    }

    /**
     * Takes from a counter; a counter that reaches zero is removed.
     *
     * @return the counter after the subtraction, never below 0
     */
    public static long decrementBy(String key, long count, CacheConfiguration cacheConfiguration) {
        Object result = timed(cacheConfiguration, () -> client(cacheConfiguration).eval(DECREMENT_SCRIPT, Collections.singletonList(key),
                Collections.singletonList(Long.toString(count))));
        return ((Number) result).longValue();
    }

    public static void setValue(String key, String value, long expiryInSeconds, CacheConfiguration cacheConfiguration) {
        timed(cacheConfiguration, () -> client(cacheConfiguration).setex(key, Math.max(1, expiryInSeconds), value));
    }

    public static void deleteValue(String key, CacheConfiguration cacheConfiguration) {
        timed(cacheConfiguration, () -> client(cacheConfiguration).del(key));
    }
}
