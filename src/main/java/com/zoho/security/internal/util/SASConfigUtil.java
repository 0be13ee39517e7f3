/*
 * Runtime configuration values of the agent ("SAS config") and listeners on their changes. The
 * values come from a properties file named by the system property zoho.security.sas.config.file
 * (a missing or unset file means no values); a system property of the same name as a key wins
 * over the file. While a listener is registered the file is re-read every
 * zoho.security.sas.config.poll.seconds seconds (default 30), and each listener of a key whose
 * value changed is called with the key and its new value (null when the key was removed).
 */
package com.zoho.security.internal.util;

import com.zoho.security.util.constant.AgentBootConfigurationConstant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SASConfigUtil {

    private static final Logger LOGGER = Logger.getLogger(SASConfigUtil.class.getName());

    /** System property: path of the properties file holding the configuration values. */
    public static final String CONFIG_FILE_PROPERTY = "zoho.security.sas.config.file";
    /** System property: seconds between two reads of the file while listeners are registered. */
    public static final String POLL_SECONDS_PROPERTY = "zoho.security.sas.config.poll.seconds";

    private static final Map<String, List<BiConsumer<String, String>>> LISTENERS = new ConcurrentHashMap<>();
    private static volatile Properties current;
    private static ScheduledExecutorService poller;

    private SASConfigUtil() {
    }

    /**
     * @return the value of the key (a String), or null when it is not configured
     */
    public static Object getString(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return values().getProperty(key);
    }

    /**
     * @return the data centre the application runs in (key zoho.security.dc.location), or null
     */
    public static String getCurrentDC() {
        return (String) getString(AgentBootConfigurationConstant.ZSEC_AGENT_DC_LOCATION);
    }

    /**
     * Calls {@code listener} with the key and its new value each time the configured value of the
     * key changes.
     */
    public static void registerConfigListenerKey(String key, BiConsumer<String, String> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
        startPolling();
    }

    /**
     * Reads the file again and notifies the listeners of every key whose value changed.
     */
    public static synchronized void reload() {
        Properties before = values();
        Properties after = read();
        current = after;
        for (Map.Entry<String, List<BiConsumer<String, String>>> entry : LISTENERS.entrySet()) {
            String key = entry.getKey();
            if (System.getProperty(key) != null || Objects.equals(before.getProperty(key), after.getProperty(key))) {
                continue;
            }
            for (BiConsumer<String, String> listener : entry.getValue()) {
                try {
                    listener.accept(key, after.getProperty(key));
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Configuration listener of key " + key + " failed", e);
                }
            }
        }
    }

    private static Properties values() {
        Properties values = current;
        if (values == null) {
            synchronized (SASConfigUtil.class) {
                if (current == null) {
                    current = read();
                }
                values = current;
            }
        }
        return values;
    }

    private static Properties read() {
        Properties properties = new Properties();
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path == null || path.isBlank()) {
            return properties;
        }
        File file = new File(path.trim());
        if (!file.isFile()) {
            LOGGER.log(Level.WARNING, "Configuration file {0} does not exist; no configuration values are set", file.getAbsolutePath());
            return properties;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Configuration file " + file.getAbsolutePath() + " cannot be read", e);
            Properties previous = current;
            if (previous != null) {
                return previous;
            }
        }
        return properties;
    }

    private static synchronized void startPolling() {
        if (poller != null || System.getProperty(CONFIG_FILE_PROPERTY) == null) {
            return;
        }
        long seconds = Long.getLong(POLL_SECONDS_PROPERTY, 30L);
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "zsec-sas-config-poller");
            thread.setDaemon(true);
            return thread;
        });
        poller.scheduleWithFixedDelay(SASConfigUtil::reload, seconds, seconds, TimeUnit.SECONDS);
    }
}
