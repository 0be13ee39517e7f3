/*
 * Keeps URL security rules in one of three stores, chosen by each rule's path-param and regex
 * flags: an exact-key map, a map of compiled patterns, or a segment-aware router. At init, callers
 * use getURLRuleForInit and findExistingRule to find conflicts before calling addURLRule. The
 * router's regex-key map lets path-param rules be found by the same string keys used by the other
 * stores. At runtime, lookup checks the stores in a fixed order, so an exact entry always wins
 * over a router or pattern match.
 */
package com.adventnet.iam.security;

import com.zoho.security.api.route.RouteSegment;
import com.zoho.security.api.route.RouteSegmentParser;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.sf.urlrouter.SFURLRouter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Owns the registered {@link URLRule} collections and the URL lookup order.
 *
 * <p>Lookup order:
 * <ol>
 *     <li><b>static</b>   — exact match in {@link #urlRuleMap}</li>
 *     <li><b>path-param</b> — segment-aware router</li>
 *     <li><b>regex</b>    — {@link #urlPatternRuleMap} patterns</li>
 * </ol></p>
 */
public class URLRuleStore {

    private static final Logger LOGGER = Logger.getLogger(URLRuleStore.class.getName());

    /**
     * Keyed by the literal URL string, and consulted first at runtime; the LinkedHashMap keeps
     * registration order, which getAllRules reflects.
     */
    private final Map<String, URLRule> urlRuleMap;
    /**
     * Pattern does not override equals, so compiling the same regex text twice adds a second entry
     * instead of replacing the first; iteration order is registration order and decides which
     * pattern wins in lookup.
     */
    private final Map<Pattern, URLRule> urlPatternRuleMap;
    private final SFURLRouter sfURLRouter;

    public URLRuleStore() {
        urlRuleMap = new LinkedHashMap<>();
        urlPatternRuleMap = new LinkedHashMap<>();
        sfURLRouter = new SFURLRouter();
    }

    /**
     * Register a URL with the appropriate store based on its
     * {@linkplain URLRule#isURLPathParam() path-param} / {@linkplain URLRule#isURLInRegex()
     * regex} flag. Path-param rules also register their regex-comparable key
     * in the router's regex-key map used during init-time duplicate detection.
     *
     * <p>A {@code people-optional-prefix-pathparam} rule is <em>also</em> routed
     * for the path WITHOUT its leading path-param segment — see
     * {@link RouteSegmentParser#withoutLeadingPathParam(List)} and
     * {@link #addRouteWithoutLeadingPathParam}.</p>
     *
     * @param urlKey   the URL/path key — used for the exact-match rulemap, the
     *                 regex pattern
     * @param urlRule  the rule to register
     * @param segments the parsed route segments of a path-param URL
     */
    public void addURLRule(String urlKey, URLRule urlRule, List<RouteSegment> segments) {
        if (urlRule.isURLPathParam()) {
            try {
                // A router rejection is wrapped as IAMSecurityException, so the regex key and the
                // stripped variant below are only recorded once the main route has been accepted.
                sfURLRouter.registerRoute(segments, urlRule);
            } catch (ConfigValidationException e) {
                throw new IAMSecurityException("INVALID_CONFIGURATION", e);
            }

            // Also register the path-param regex-comparable key so init-time
            // duplicate checks keep seeing this rule even though it's not in
            // urlRuleMap. The key may be null, in which case nothing is added.
            String regexKey = RouteSegmentParser.toRegexComparableKey(segments);
            if (regexKey != null) {
                sfURLRouter.addPathParamRegexKeyRule(regexKey, urlRule);
            }

            // For a people-optional-prefix-pathparam rule, also register the
            // route with its leading path-param segment stripped.
            if (urlRule.isPeopleOptionalPrefixPathParam()) {
                // The stripped variant is checked against every store first and rejected if it
                // collides with an existing URL.
                addRouteWithoutLeadingPathParam(urlRule, RouteSegmentParser.withoutLeadingPathParam(segments));
            }
        } else if (urlRule.isURLInRegex()) {
            // urlKey is compiled as given; an invalid regex throws PatternSyntaxException out of
            // this method.
            urlPatternRuleMap.put(Pattern.compile(urlKey), urlRule);
        } else {
            // put replaces any rule already stored under the same key; duplicates are detected by
            // getURLRuleForInit, not here.
            urlRuleMap.put(urlKey, urlRule);
        }
    }

    /**
     * Register the {@code people-optional-prefix-pathparam} variant of
     * {@code rule}: the same rule, additionally reachable for
     * {@code strippedSegments} — the route WITHOUT its leading path-param segment.
     *
     * @throws IAMSecurityException ({@code INVALID_CONFIGURATION}) when the
     *         stripped route is already an existing URL, or when the router
     *         rejects the stripped route.
     */
    private void addRouteWithoutLeadingPathParam(URLRule rule, List<RouteSegment> strippedSegments) {
        // A stripped route identical to any existing URL means the two
        // rules collide and the config is rejected.
        String strippedUrl = RouteSegmentParser.toOriginalPath(strippedSegments);
        // With non-null segments, findExistingRule checks the stripped route's regex-comparable
        // key against the static and pattern maps, then asks the router.
        URLRule identical = findExistingRule(strippedUrl, strippedSegments);
        if (identical != null) {
            LOGGER.log(Level.SEVERE, "Invalid configuration - URL conflicts: {0} accepts requests without its "
                    + "leading path param (people-optional-prefix-pathparam) as {1}, which is already the URL {2}",
                    new Object[]{rule.getUrl(), strippedUrl, identical.getUrl()});
            throw new IAMSecurityException("INVALID_CONFIGURATION");
        }

        try {
            // The router keeps this stripped route apart from ordinary routes through a separate
            // registration call, while mapping it to the same rule object.
            sfURLRouter.registerRouteWithoutLeadingPathParam(strippedSegments, rule);
        } catch (ConfigValidationException e) {
            throw new IAMSecurityException("INVALID_CONFIGURATION", e);
        }
        // The stripped key is recorded too, so a later URL equal to the stripped path is found by
        // findExistingRule and rejected in getURLRuleForInit's people-optional check.
        String strippedRegexKey = RouteSegmentParser.toRegexComparableKey(strippedSegments);
        if (strippedRegexKey != null) {
            sfURLRouter.addPathParamRegexKeyRule(strippedRegexKey, rule);
        }
    }

    /**
     * Look up a {@link URLRule} for a runtime URI in the order: exact static
     * match, then path-param router, then regex patterns.
     *
     * @param uri              the runtime URI to look up
     * @param timeout          regex match timeout in milliseconds
     * @param maxIterations    maximum regex iterations
     * @return matching {@link URLRule}, or {@code null} if none
     */
    public URLRule lookup(String uri, int timeout, int maxIterations) {
        // rule 1 — static exact match
        URLRule uRule = urlRuleMap.get(uri);
        if (uRule != null) {
            return uRule;
        }

        // rule 2 — path-param (segment-aware router)
        uRule = sfURLRouter.lookup(uri);
        // The router is asked only after the exact map misses, so a static URL that also fits a
        // path-param route resolves to the static rule.
        if (uRule != null) {
            return uRule;
        }

        // rule 3 — regex (order-stable LinkedHashMap)
        for (Map.Entry<Pattern, URLRule> curURLRuleEntry : urlPatternRuleMap.entrySet()) {
            // matchPattern receives timeout and maxIterations to bound each regex evaluation; the
            // first pattern that matches in registration order wins, and later ones are never
            // tried.
            if (SecurityUtil.matchPattern(uri, curURLRuleEntry.getKey(), timeout, maxIterations)) {
                return curURLRuleEntry.getValue();
            }
        }

        return null;
    }

    /**
     * Init-time lookup of an already registered rule for the given URL, used
     * to detect URL/url-type conflicts.
     *
     * @return matching URLRule, or {@code null} if none
     * @throws IAMSecurityException ({@code INVALID_CONFIGURATION}) when the
     *         existing rule has a different url-type, or when it is a
     *         people-optional-prefix-pathparam rule registered under another URL
     */
    public URLRule getURLRuleForInit(String urlPattern, URLType urlType,
                                     List<RouteSegment> segments, boolean isRegex) {
        // Unlike lookup, this compares keys and pattern text rather than matching the URL, so it
        // finds rules declared with the same path, not rules that would merely match it.
        URLRule existingRuleMapping = findExistingRule(urlPattern, segments);

        if (existingRuleMapping == null) {
            return null;
        }

        // path-param rules live in sfURLRouter, not urlRuleMap, so the type
        // comparison includes isURLPathParam() in addition to isURLInRegex().
        boolean expectedIsPathParam = urlType == URLType.PATH_PARAM;
        // Example: an existing path-param rule (pathParam true, regex false) met with urlType
        // DYNAMIC and isRegex true gives expectedIsPathParam false, so types differ and an
        // exception follows; an existing static rule met with STATIC and isRegex false matches on
        // both flags.
        boolean typesMatch = existingRuleMapping.isURLPathParam() == expectedIsPathParam
                && existingRuleMapping.isURLInRegex() == isRegex;

        if (!typesMatch) {
            LOGGER.log(Level.SEVERE, "Invalid configuration - URL conflicts: URL path {0} is already registered under a " +
                            "different url-type, it cannot be reregistered as url-type={1}.",
                    new Object[]{urlPattern, urlType.getAttributeValue()});
            throw new IAMSecurityException("INVALID_CONFIGURATION");
        }

        // A people-optional rule found through its stripped form belongs to a
        // different URL, which is a conflict.
        if (existingRuleMapping.isPeopleOptionalPrefixPathParam()
                && !existingRuleMapping.getUrl().equals(urlPattern)) {
            LOGGER.log(Level.SEVERE, "Invalid configuration - URL conflicts: {0} is already the URL {1} "
                    + "without its leading path param (people-optional-prefix-pathparam)",
                    new Object[]{urlPattern, existingRuleMapping.getUrl()});
            throw new IAMSecurityException("INVALID_CONFIGURATION");
        }
        // A non-null return means the URL is already registered with a compatible url-type and the
        // same URL string.
        return existingRuleMapping;
    }

    /**
     * Existing-rule lookup across the three storages (urlRuleMap, regex
     * patterns, sfURLRouter). With {@code segments == null} the lookup is by
     * URL key only; otherwise by the segments' regex-comparable key and the
     * router.
     */
    URLRule findExistingRule(String urlPattern, List<RouteSegment> segments) {
        // Without segments, every check uses the raw urlPattern string.
        if (segments == null) {
            URLRule uRule = urlRuleMap.get(urlPattern);
            if (uRule != null) {
                return uRule;
            }
            // Path-param rules are absent from urlRuleMap, so their regex-comparable keys are
            // looked up here to catch a literal or regex URL that equals one.
            uRule = sfURLRouter.getPathParamRegexKeyValue(urlPattern);
            if (uRule != null) {
                return uRule;
            }
            // Compares pattern source text, not regex matching, so only an identically written
            // pattern is found.
            uRule = findURLRuleByPatternString(urlPattern);
            if (uRule != null) {
                return uRule;
            }
        } else {
            // The segments are turned into a key comparable with static and regex entries; if the
            // key is null, only the router check runs.
            String regexComparableKey = RouteSegmentParser.toRegexComparableKey(segments);
            if (regexComparableKey != null) {
                URLRule uRule = urlRuleMap.get(regexComparableKey);
                if (uRule != null) {
                    return uRule;
                }
                uRule = findURLRuleByPatternString(regexComparableKey);
                if (uRule != null) {
                    return uRule;
                }
            }
            // The router compares by segment structure, catching path-param routes that are
            // equivalent but written with different parameter names or forms.
            URLRule uRule = sfURLRouter.findExisting(segments);
            if (uRule != null) {
                return uRule;
            }
        }
        return null;
    }

    /**
     * Linear scan over all regex rules on each call; regexes that are equivalent but written
     * differently are not treated as equal.
     */
    private URLRule findURLRuleByPatternString(String urlPattern) {
        for (Map.Entry<Pattern, URLRule> curURLRuleEntry : urlPatternRuleMap.entrySet()) {
            if (curURLRuleEntry.getKey().pattern().equals(urlPattern)) {
                return curURLRuleEntry.getValue();
            }
        }
        return null;
    }

    public Collection<URLRule> getAllRules() {
        // Builds a new list on every call, in the order static rules, regex rules, then router
        // rules.
        List<URLRule> all = new ArrayList<>();
        all.addAll(urlRuleMap.values());
        all.addAll(urlPatternRuleMap.values());
        all.addAll(sfURLRouter.getRegisteredRules());
        return all;
    }

    /**
     * Init-time check whether {@code urlPattern} + one of the comma-separated
     * {@code method} values + one of the comma-separated
     * {@code operationParamValue} values already has an action rule.
     */
    boolean isURLActionRuleExists(String urlPattern, String method, String operationParamValue, URLType urlType,
                                  List<RouteSegment> segments, boolean isRegex) {
        // getURLRuleForInit can throw on a url-type conflict, so this check propagates that
        // exception instead of returning false.
        URLRule urlRule = getURLRuleForInit(urlPattern, urlType, segments, isRegex);
        ActionRule actionRule = null;
        if (urlRule == null) {
            return false;
        } else {
            // Example: operationParamValue "a, b" and method "GET,POST" try the pairs (GET,a),
            // (POST,a), (GET,b), (POST,b) and return on the first hit; only operation values are
            // trimmed, so "GET, POST" would look up the method " POST".
            String[] operationParams = operationParamValue.split(",");
            for (String opParamValue : operationParams) {
                String[] methods = method.split(",");
                for (String c_method : methods) {
                    actionRule = urlRule.getActionRule(c_method, opParamValue.trim());
                    if (actionRule != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Clear the init-time path-param regex-key duplicate-detection map. */
    public void emptyPathParamRegexKeyMap() {
        sfURLRouter.emptyPathParamRegexKeyMap();
    }

    /**
     * Returns the live internal map rather than a copy, so changes made through it alter runtime
     * lookup.
     */
    public Map<String, URLRule> getUrlRuleMap() {
        return urlRuleMap;
    }

    public Map<Pattern, URLRule> getUrlPatternRuleMap() {
        return urlPatternRuleMap;
    }

    public SFURLRouter getSfURLRouter() {
        return sfURLRouter;
    }
}
