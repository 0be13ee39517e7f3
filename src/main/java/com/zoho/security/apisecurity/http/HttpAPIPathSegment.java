/*
 * Splits a path template into an ordered, unmodifiable list of segments, each either a literal or
 * a parameter token. parse hands tokenising and classification to RouteSegmentParser, and for
 * parameter tokens it records the parameter name and catch-all marker. HttpAPIKey calls it once
 * per key and keeps the result.
 */
package com.zoho.security.apisecurity.http;

import com.zoho.security.api.route.RouteSegmentParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One segment from a fixed path template.
 *
 * <p>For parameter segments the full token is preserved in {@link #getValue()}, while
 * {@link #getParamName()} holds the parameter name. Callers can use this to distinguish
 * literals from parameter segments without re-parsing the path themselves.</p>
 */
public final class HttpAPIPathSegment {
    private final String value;
    private final String paramName;
    private final boolean catchAll;

    private HttpAPIPathSegment(String value, String paramName, boolean catchAll) {
        this.value = value;
        this.paramName = paramName;
        this.catchAll = catchAll;
    }

    /**
     * A null or empty path gives an empty immutable list instead of an exception, although
     * HttpAPIKey has already rejected such paths before calling this.
     */
    static List<HttpAPIPathSegment> parse(String path) {
        if (path == null || path.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> tokens = RouteSegmentParser.splitPath(path);
        List<HttpAPIPathSegment> segments = new ArrayList<>(tokens.size());
        for (String token : tokens) {
            if (RouteSegmentParser.isPathParamSegment(token)) {
                // The raw token stays as the value, so toString and getValue return the token
                // exactly as it appeared in the path.
                segments.add(new HttpAPIPathSegment(token, RouteSegmentParser.paramNameOf(token),
                        RouteSegmentParser.hasCatchAllMarker(token)));
            } else {
                // Literal segments get a null parameter name, which is what isParameter tests, and
                // are never catch-all.
                segments.add(new HttpAPIPathSegment(token, null, false));
            }
        }
        return Collections.unmodifiableList(segments);
    }

    public String getValue() {
        return value;
    }

    public boolean isParameter() {
        return paramName != null;
    }

    /**
     * Non-null for parameter segments, null for literal segments.
     */
    public String getParamName() {
        return paramName;
    }

    /**
     * {@code true} when the raw parameter token carries a catch-all marker. Always
     * {@code false} for literal segments.
     */
    public boolean isCatchAll() {
        return catchAll;
    }

    @Override
    public String toString() {
        return value;
    }
}
