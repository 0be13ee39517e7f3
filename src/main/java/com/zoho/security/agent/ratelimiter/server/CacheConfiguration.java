/*
 * One Redis server (a shard of a cache pool) that keeps the shared rate-limit counters: the pool it
 * belongs to, its host and port, and the optional password and database index. It is read from
 * one entry of the rate-limit cache configuration: POOL_NAME and HOST are required, PORT defaults
 * to 6379, DATABASE to 0, and a bad entry fails with INVALID_RATE_LIMIT_REDIS_CACHE_CONFIGURATION.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheConfiguration {

    private static final Logger LOGGER = Logger.getLogger(CacheConfiguration.class.getName());

    public static final String POOL_NAME = "POOL_NAME";
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String PASSWORD = "PASSWORD";
    public static final String DATABASE = "DATABASE";

    public static final int DEFAULT_PORT = 6379;

    private final String poolName;
    private final String host;
    private final int port;
    private final String password;
    private final int database;

    public CacheConfiguration(DataFormat<?> data) throws WAFConfigurationException {
        this.poolName = required(data, POOL_NAME);
        this.host = required(data, HOST);
        try {
            this.port = data.get(PORT) == null ? DEFAULT_PORT : WAFCommonUtil.toInt(data.get(PORT));
            this.password = data.get(PASSWORD) == null ? null : data.get(PASSWORD).toString();
            this.database = WAFCommonUtil.toInt(data.get(DATABASE));
        } catch (NumberFormatException e) {
            LOGGER.log(Level.SEVERE, "Invalid rate limit redis cache configuration: {0}", e.getMessage());
            throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_RATE_LIMIT_REDIS_CACHE_CONFIGURATION, e);
        }
        if (port < 1 || port > 65535 || database < 0) {
            LOGGER.log(Level.SEVERE, "Invalid rate limit redis cache configuration: port {0}, database {1}", new Object[] { port, database });
            throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_RATE_LIMIT_REDIS_CACHE_CONFIGURATION);
        }
    }

    private static String required(DataFormat<?> data, String key) throws WAFConfigurationException {
        Object value = data == null ? null : data.get(key);
        if (value == null || !WAFCommonUtil.isValid(value.toString())) {
            LOGGER.log(Level.SEVERE, "Invalid rate limit redis cache configuration: {0} is missing", key);
            throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_RATE_LIMIT_REDIS_CACHE_CONFIGURATION);
        }
        return value.toString().trim();
    }

    public String getPoolName() {
        return poolName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the password, or null when the server needs none
     */
    public String getPassword() {
        return password;
    }

    public int getDatabase() {
        return database;
    }

    @Override
    public String toString() {
        return poolName + "@" + host + ":" + port + "/" + database;
    }
}
