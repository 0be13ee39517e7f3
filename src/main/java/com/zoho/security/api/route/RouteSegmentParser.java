/*
 * Turns a slash-separated URL pattern into a list of RouteSegment values, and provides helpers
 * that inspect, trim or render such lists. parseRoute screens the raw string first. parse then
 * splits it on every '/', keeping empty pieces, and classifies each piece: a {name} or {name+}
 * piece is resolved against the supplied pathParams map and checked for catch-all consistency, and
 * anything else becomes a literal. The other static methods assume lists shaped by parse, where a
 * leading '/' yields an empty first literal.
 */
package com.zoho.security.api.route;

import com.google.common.base.Splitter;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.rule.condition.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses path URL strings into {@link RouteSegment} lists.
 * Splits literal segments from path-parameter segments.
 */
public class RouteSegmentParser {

    private static final Logger LOGGER = Logger.getLogger(RouteSegmentParser.class.getName());
    private static final char PATHPARAM_OPEN = '{';
    private static final char PATHPARAM_CLOSE = '}';
    /**
     * Catch-all marker appended before the closing brace: {@code {name+}}. Mandatory
     * for catch-all path-params and forbidden for non-catch-all ones.
     */
    private static final char CATCH_ALL_MARKER = '+';
    /**
     * Index 0 of a pattern that starts with '/' holds the empty literal produced before the slash,
     * so in "/{id}/x" the path-param {id} sits at index 1.
     */
    private static final int LEADING_PATHPARAM_INDEX = 1;

    /**
     * Parses a path URL string into route segments.
     *
     * @param url path string
     * @param pathParams named parameters available for the parsed path
     * @return route segments
     * @throws ConfigValidationException when the URL is empty, contains unsupported regex
     *                                   placeholders, or references an unknown path-param
     */
    public static List<RouteSegment> parseRoute(String url, Map<String, PathParam> pathParams) throws ConfigValidationException {
        // A pattern of just "/" is not empty and passes this check; it parses to two empty
        // literals.
        if (url == null || url.isEmpty()) {
            throw new ConfigValidationException(
                    ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "path",
                    url, "path param url string is empty");
        }
        // Consecutive slashes are only logged, not rejected, so "/a//b" still parses with an empty
        // literal between a and b.
        if (url.contains("//")) {
            LOGGER.log(Level.WARNING, "URL pattern '{0}' contains one or more consecutive slashes.", url);
        }
        // This runs before splitting, so "${" anywhere in the pattern is rejected, even inside a
        // literal piece.
        if (url.contains("${")) {
            throw new ConfigValidationException(
                    ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "path",
                    url, "path param url must not contain regex placeholders '${}'");
        }
        return parse(url, pathParams);
    }

    static List<RouteSegment> parse(String urlPattern, Map<String, PathParam> pathParams)
            throws ConfigValidationException {
        // Empty pieces are kept, so "/users/{id}" gives ["", "users", "{id}"], and a trailing
        // slash adds a final empty literal.
        List<String> parts = splitPath(urlPattern);
        List<RouteSegment> segments = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            if (isPathParamSegment(part)) {
                boolean hasCatchAllMarker = hasCatchAllMarker(part);
                // The '+' just before the closing brace is stripped along with the braces, so
                // "{path+}" looks up "path".
                String paramName = paramNameOf(part);
                PathParam pathParam = pathParams.get(paramName);
                if (pathParam == null) {
                    throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                            "Unknown path-param " + paramName
                                    + " in URL: " + urlPattern);
                }
                // marker and type must agree: catch-all ↔ +, non-catch-all ↔ no +
                if (pathParam.isCatchAll() && !hasCatchAllMarker) {
                    throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                            "Catch-all type must be referenced with '+' marker (e.g. {name+})"
                                    + " in URL: " + urlPattern);
                }
                if (!pathParam.isCatchAll() && hasCatchAllMarker) {
                    throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                            "Non-catch-all type cannot use '+' marker (e.g. {name+})"
                                    + " in URL: " + urlPattern);
                }
                // a catch-all must be the last segment
                if (pathParam.isCatchAll() && i != parts.size() - 1) {
                    throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                            "Catch-all path-param must be last in URL pattern: " + urlPattern);
                }
                segments.add(RouteSegment.pathParam(pathParam));
            } else {
                // Only a whole piece of the form {x…} with at least one inner character is a
                // param. Pieces such as "{}", "a{b}" or "{id" end up here and are rejected because
                // they still contain a brace.
                if (part.indexOf(PATHPARAM_OPEN) >= 0 || part.indexOf(PATHPARAM_CLOSE) >= 0) {
                    throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                            "path", part,
                            "Malformed segment '" + part + "' in URL: " + urlPattern
                                    + " : literal segment must not contain '" + PATHPARAM_OPEN + "' or '" + PATHPARAM_CLOSE + "'");
                }
                segments.add(RouteSegment.literal(part));
            }
        }
        return segments;
    }

    /** True if the route starts with an empty literal followed by a path-param, and has more segments after it. */
    public static boolean hasLeadingPathParam(List<RouteSegment> segments) {
        // A match needs the empty leading literal, the param and at least one more segment:
        // "/{id}/users" (3 segments) qualifies, but "/{id}" (2 segments) does not.
        if (segments.size() <= 2) {
            return false;
        }
        RouteSegment first = segments.get(0);
        return first.isLiteral() && first.getLiteralValue().isEmpty() && !segments.get(1).isLiteral();
    }

    /** Returns a copy of the route with the leading path-param segment removed. */
    public static List<RouteSegment> withoutLeadingPathParam(List<RouteSegment> segments) {
        // The removal works on a copy, so the caller's list is untouched. The list must have at
        // least two elements, which a true result from hasLeadingPathParam guarantees; for example
        // ["", {id}, "users"] becomes ["", "users"].
        List<RouteSegment> stripped = new ArrayList<>(segments);
        stripped.remove(LEADING_PATHPARAM_INDEX);
        return stripped;
    }

    /** True if any segment of the route is a path-param. */
    public static boolean hasPathParam(List<RouteSegment> segments) {
        for (RouteSegment segment : segments) {
            if (!segment.isLiteral()) {
                return true;
            }
        }
        return false;
    }

    // ── segment shape predicates / accessors ──

    /** True if {@code segment} is a path-parameter segment ({@code {name}} / {@code {name+}}). */
    public static boolean isPathParamSegment(String segment) {
        // Requiring a length over two excludes "{}", which would otherwise become a param with an
        // empty name.
        return segment.length() > 2
                && segment.charAt(0) == PATHPARAM_OPEN
                && segment.charAt(segment.length() - 1) == PATHPARAM_CLOSE;
    }

    /**
     * Precondition: segment has passed isPathParamSegment, so it has at least three characters and
     * index length-2 exists. "{a+}" gives true, "{a}" gives false, and "{+}" gives true with an
     * empty name.
     */
    public static boolean hasCatchAllMarker(String segment) {
        return segment.charAt(segment.length() - 2) == CATCH_ALL_MARKER;
    }

    /** Extracts the param name from a path-parameter segment, stripping braces and any catch-all marker. */
    public static String paramNameOf(String segment) {
        return hasCatchAllMarker(segment)
                ? segment.substring(1, segment.length() - 2)
                : segment.substring(1, segment.length() - 1);
    }

    /**
     * Guava's Splitter keeps empty strings by default, and the empty-leading-literal convention
     * relies on this.
     */
    private static final Splitter PATH_SPLITTER = Splitter.on('/');

    public static List<String> splitPath(String path) {
        return PATH_SPLITTER.splitToList(path);
    }

    /**
     * Returns a key joining the literal values and regex path-param references of a route,
     * or {@code null} if any path-param is not a regex match or is a catch-all.
     */
    public static String toRegexComparableKey(List<RouteSegment> segments) {
        // Example: ["", "users", {id}] with a regex id param gives "/users/" followed by id's
        // reference. The result is null as soon as any slot is a non-regex param or a catch-all.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) sb.append('/');
            RouteSegment segment = segments.get(i);
            if (segment.isLiteral()) {
                sb.append(segment.getLiteralValue());
            } else {
                PathParam pathParam = segment.getPathParam();
                if (pathParam.getCondition().getOperator() != Operator.REGEX_MATCH
                        || pathParam.isCatchAll()) {
                    return null;
                }
                sb.append(pathParam.getReference());
            }
        }
        return sb.toString();
    }

    // ── original-key rendering for conflict messages ──────────────────────────

    /** Reconstructs the original path string ({@code {name}}, {@code {name+}}, literals) for error messages. */
    public static String toOriginalPath(List<RouteSegment> segments) {
        // Joins with '/' exactly as splitPath separated the pieces, so ["", "users", {id}] renders
        // as "/users/{id}", the configured pattern text.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) sb.append('/');
            appendKeySegment(sb, segments.get(i));
        }
        return sb.toString();
    }

    private static void appendKeySegment(StringBuilder sb, RouteSegment segment) {
        if (segment.isLiteral()) {
            sb.append(segment.getLiteralValue());
        } else {
            // {name+} carries the marker for catch-all params; non-catch-all omits it, identical to the URL-config form.
            PathParam p = segment.getPathParam();
            sb.append(PATHPARAM_OPEN).append(p.getName());
            if (p.isCatchAll()) sb.append(CATCH_ALL_MARKER);
            sb.append(PATHPARAM_CLOSE);
        }
    }

}
