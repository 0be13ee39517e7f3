/*
 * Reads the pre-validation rate limiter settings from Properties once, at construction, and
 * exposes them as immutable values. Two timed windows are built, breadth and depth, each with its
 * own threshold and lock period but sharing one slot duration. Missing keys fall back to the
 * defaults, and any threshold or duration that is not positive stops construction with a
 * RuntimeException.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;

import java.util.Properties;

/**
 * Values for the pre-validation rate limiter, read from {@link Properties}.
 *
 * <p>Holds a breadth window and a depth window, each with its own threshold and lock period and a shared slot
 * duration.
 */
public final class PreValidationRateLimitConfig {

    static final String ENABLED_PROPERTY = "pre.validation.rate.limit.enabled";
    static final String SLOT_DURATION_PROPERTY = "pre.validation.rate.limit.slot.duration";
    static final String BREADTH_THRESHOLD_PROPERTY = "pre.validation.rate.limit.breadth.threshold";
    static final String BREADTH_LOCK_PERIOD_PROPERTY = "pre.validation.rate.limit.breadth.lock.period";
    static final String DEPTH_THRESHOLD_PROPERTY = "pre.validation.rate.limit.depth.threshold";
    static final String DEPTH_LOCK_PERIOD_PROPERTY = "pre.validation.rate.limit.depth.lock.period";
    static final String PRIVATE_RANGE_EXEMPT_PROPERTY = "pre.validation.rate.limit.private.range.exempt";

    /**
     * The limiter stays off unless the enabled property is set to true.
     */
    static final boolean DEFAULT_DISABLED = false;
    static final String DEFAULT_SLOT_DURATION = "1m";
    static final int DEFAULT_BREADTH_THRESHOLD = 100;
    static final String DEFAULT_BREADTH_LOCK_PERIOD = "2m";
    static final int DEFAULT_DEPTH_THRESHOLD = 300;
    static final String DEFAULT_DEPTH_LOCK_PERIOD = "2m";
    static final boolean DEFAULT_PRIVATE_RANGE_EXEMPT = true;

    private final boolean enabled;
    private final TimedWindowConfig breadthWindowConfig;
    private final TimedWindowConfig depthWindowConfig;
    private final boolean privateRangeExempt;

    public PreValidationRateLimitConfig(Properties properties) {
        this.enabled = booleanProperty(properties, ENABLED_PROPERTY, DEFAULT_DISABLED);
        // Parsed once and passed to both windows, so breadth and depth always count over the same
        // slot length.
        long slotDuration = durationProperty(properties, SLOT_DURATION_PROPERTY, DEFAULT_SLOT_DURATION);
        this.breadthWindowConfig = new TimedWindowConfig(
                thresholdProperty(properties, BREADTH_THRESHOLD_PROPERTY, DEFAULT_BREADTH_THRESHOLD),
                slotDuration,
                durationProperty(properties, BREADTH_LOCK_PERIOD_PROPERTY, DEFAULT_BREADTH_LOCK_PERIOD)
        );
        this.depthWindowConfig = new TimedWindowConfig(
                thresholdProperty(properties, DEPTH_THRESHOLD_PROPERTY, DEFAULT_DEPTH_THRESHOLD),
                slotDuration,
                durationProperty(properties, DEPTH_LOCK_PERIOD_PROPERTY, DEFAULT_DEPTH_LOCK_PERIOD)
        );
        this.privateRangeExempt = booleanProperty(properties, PRIVATE_RANGE_EXEMPT_PROPERTY,
                DEFAULT_PRIVATE_RANGE_EXEMPT);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TimedWindowConfig getBreadthWindowConfig() {
        return breadthWindowConfig;
    }

    public TimedWindowConfig getDepthWindowConfig() {
        return depthWindowConfig;
    }

    public boolean isPrivateRangeExempt() {
        return privateRangeExempt;
    }

    private static boolean booleanProperty(Properties properties, String name, boolean defaultValue) {
        String value = properties.getProperty(name);
        // Any present value other than a case-insensitive "true" reads as false, e.g. "yes" gives
        // false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static long durationProperty(Properties properties, String name, String defaultValue) {
        // The default string is parsed the same way as a configured value, so a default duration
        // also has to pass the positive check.
        String value = properties.getProperty(name, defaultValue);
        int durationInMillis = TimeUtil.getTimeInMillis(value);
        if (durationInMillis <= 0) {
            throw new RuntimeException("Invalid '" + name + "' :: '" + value + "' is not a positive duration");
        }
        // The int milliseconds from TimeUtil are widened to long for the window config.
        return durationInMillis;
    }

    private static int thresholdProperty(Properties properties, String name, int defaultValue) {
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        int threshold;
        try {
            // Surrounding whitespace is allowed, e.g. " 150 " gives 150; "abc" fails with the
            // parse error attached as the cause.
            threshold = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new RuntimeException("Invalid '" + name + "' :: '" + value + "' is not a number", e);
        }
        // Zero is rejected along with negative values, so every window needs at least one allowed
        // hit.
        if (threshold <= 0) {
            throw new RuntimeException("Invalid '" + name + "' :: value must be greater than zero, got " + threshold);
        }
        return threshold;
    }
}
