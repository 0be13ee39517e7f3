/*
 * Keeps the path-param URL rules of a configuration in a RouteTrie and answers which rule a
 * request URL matches. registerRoute also records each rule in a list that getRegisteredRules
 * exposes, while the other register method only puts the rule in the trie. Lookup failures are
 * logged and rethrown as IAMSecurityException, so callers see one unchecked error type. A separate
 * regex-key map pairs keys with rules until emptyPathParamRegexKeyMap drops it.
 */
package com.zoho.security.sf.urlrouter;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.URLRule;
import com.zoho.security.api.route.PathParam;
import com.zoho.security.api.route.RouteSegment;
import com.zoho.security.api.route.RouteSegmentParser;
import com.zoho.security.api.route.RouteTrie;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SFURLRouter {
    /**
     * getGlobalPathParams hands out this map itself, so every caller fills and reads the same
     * instance.
     */
    private final Map<String, PathParam>    globalPathParams   = new HashMap<>();
    private final RouteTrie<URLRule> routeTrie      = new RouteTrie<>();
    private final List<URLRule>     registeredRules   = new ArrayList<>();
    private Map<String, URLRule>    pathParamRegexKeyMap  = new HashMap<>();

    private static final Logger     LOGGER              = Logger.getLogger(SFURLRouter.class.getName());

    public Map<String, PathParam> getGlobalPathParams() {
        return globalPathParams;
    }

    public void registerRoute(List<RouteSegment> segments, URLRule value) throws ConfigValidationException {
        // A pattern marked as path-param must hold at least one parameter segment, or registration
        // stops with a config error that names the original path.
        if (!RouteSegmentParser.hasPathParam(segments)) {
            throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                    "path", RouteSegmentParser.toOriginalPath(segments),
                    "URL pattern has url-type=path-param but contains no path params.");
        }
        // The trie is updated first, so a rule the trie rejects with an exception is never added
        // to registeredRules.
        routeTrie.register(segments, value);
        registeredRules.add(value);
    }

    /**
     * Registers the route in the trie only; it is not added to registeredRules.
     */
    public void registerRouteWithoutLeadingPathParam(List<RouteSegment> segments, URLRule value) throws ConfigValidationException {
        routeTrie.register(segments, value);
    }

    public URLRule lookup(String url) {
        try {
            return routeTrie.lookup(url);
        } catch (ConditionEvaluationException e) {
            LOGGER.log(Level.SEVERE, "Condition evaluation failed during URL lookup.", e);
            // The cause is logged here, and only the code string travels up.
            throw new IAMSecurityException("URL_LOOKUP_FAILED");
        }
    }

    /**
     * Looks up the rule already registered for the same segment pattern.
     */
    public URLRule findExisting(List<RouteSegment> segments) {
        try {
            return routeTrie.findExisting(segments);
        } catch (ConfigValidationException e) {
            LOGGER.log(Level.SEVERE, "Path-param url registration failed. error: {0}", e.getMessage());
            throw new IAMSecurityException("INVALID_CONFIGURATION");
        }
    }

    public Collection<URLRule> getRegisteredRules() {
        // Returns the list itself, not a copy, and it holds only rules that went through
        // registerRoute.
        return registeredRules;
    }

    public URLRule getPathParamRegexKeyValue(String key) {
        return pathParamRegexKeyMap.get(key);
    }

    public URLRule addPathParamRegexKeyRule(String key, URLRule rule) {
        return pathParamRegexKeyMap.put(key, rule);
    }

    /** Drops the regex-key map. */
    public void emptyPathParamRegexKeyMap() {
        // After this call, getPathParamRegexKeyValue and addPathParamRegexKeyRule would
        // dereference a null map and throw NullPointerException, so it must come after their last
        // use.
        pathParamRegexKeyMap = null;
    }
}
