/*
 * The token exposure checkers of the JVM, by token type. An embedding product registers its
 * checkers at start-up; registering a type again replaces the earlier checker.
 */
package com.zoho.security.rasp.ssrf;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TokenExposureCheckerRegistry {

    private static final Map<String, TokenExposureChecker> CHECKERS = new ConcurrentHashMap<>();

    private TokenExposureCheckerRegistry() {
    }

    public static void addChecker(TokenExposureChecker checker) {
        CHECKERS.put(checker.getTokenType(), checker);
    }

    public static Collection<TokenExposureChecker> getAllCheckers() {
        return Collections.unmodifiableCollection(CHECKERS.values());
    }
}
