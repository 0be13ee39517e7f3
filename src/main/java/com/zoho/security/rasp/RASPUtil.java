/*
 * Taint checks of the RASP validators against the request the current thread serves. The values a
 * user controls are the request's parameter values (query and body) and cookie values, read from
 * the API transaction's request on the WAF filter path, or from the servlet request of the
 * ZSecTransaction on the security filter path. Outside a request there is no user value.
 *
 * spansTokens tells whether a user value changes the structure of a statement or expression: the
 * text is split into tokens (string literals, numbers, names, operators, comments) and a value that
 * covers more than one token, or a comment, is structure rather than data. "1 OR 1=1" in
 * "id = 1 OR 1=1" covers five tokens; "O'Brien" written as 'O''Brien' stays inside one literal.
 */
package com.zoho.security.rasp;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.type.def.HttpRequestDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class RASPUtil {

    /** Shorter user values are too common to tell user input from the program's own text. */
    private static final int MIN_CONTAINED_LENGTH = 3;

    private RASPUtil() {
    }

    /**
     * True when the value is one of the current request's input values, or, for values of three
     * characters or more, part of one (a host inside a URL parameter), ignoring case.
     */
    public static boolean isUserProvidedValue(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        String lowerValue = value.toLowerCase(Locale.ROOT);
        for (String input : getUserProvidedValues()) {
            if (input.equalsIgnoreCase(value)) {
                return true;
            }
            if (value.length() >= MIN_CONTAINED_LENGTH && input.toLowerCase(Locale.ROOT).contains(lowerValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The non-empty parameter and cookie values of the current request, without duplicates; empty
     * outside a request.
     */
    public static Set<String> getUserProvidedValues() {
        Set<String> values = new LinkedHashSet<>();
        ZSecTransaction transaction = ZSecTransaction.current();
        if (transaction == null) {
            return values;
        }
        WAFAPITransaction apiTransaction = transaction.getApiTransaction();
        HttpRequestDefinition apiRequest = apiTransaction != null ? apiTransaction.getCurrentRequest() : null;
        if (apiRequest != null) {
            addAll(values, apiRequest.getParameterMap());
            Map<String, String> cookies = apiRequest.getAllCookies();
            if (cookies != null) {
                addValue(values, cookies.values());
            }
            return values;
        }
        HttpServletRequest request = transaction.getCurrentRequest();
        if (request != null) {
            addAll(values, request.getParameterMap());
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    addValue(values, Collections.singleton(cookie.getValue()));
                }
            }
        }
        return values;
    }

    private static void addAll(Set<String> values, Map<String, String[]> parameters) {
        if (parameters == null) {
            return;
        }
        for (String[] parameterValues : parameters.values()) {
            if (parameterValues != null) {
                addValue(values, java.util.Arrays.asList(parameterValues));
            }
        }
    }

    private static void addValue(Set<String> values, Iterable<String> candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.isEmpty()) {
                values.add(candidate);
            }
        }
    }

    /**
     * Finds a user value of the current request that changes the token structure of the text.
     *
     * @param sqlSyntax SQL tokens (-- and /* comments, backquoted names, doubled quotes inside
     *            literals) rather than expression tokens (OGNL: backslash escapes in literals)
     * @return the first such value, or null
     */
    public static String findStructureChangingValue(String text, boolean sqlSyntax) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        List<int[]> tokens = null;
        for (String value : getUserProvidedValues()) {
            int index = text.indexOf(value);
            if (index < 0) {
                continue;
            }
            if (tokens == null) {
                tokens = tokenize(text, sqlSyntax);
            }
            // Every occurrence must stay data: the program's own text may hold the value too, so
            // one occurrence that breaks the structure is enough.
            while (index >= 0) {
                if (spansTokens(tokens, index, index + value.length())) {
                    return value;
                }
                index = text.indexOf(value, index + 1);
            }
        }
        return null;
    }

    private static final int TOKEN_COMMENT = 0;
    private static final int TOKEN_OTHER = 1;

    private static boolean spansTokens(List<int[]> tokens, int start, int end) {
        int covered = 0;
        for (int[] token : tokens) {
            if (token[1] <= start || token[0] >= end) {
                continue;
            }
            if (token[2] == TOKEN_COMMENT) {
                return true;
            }
            covered++;
            if (covered > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the text into tokens, each {start, end, kind}. Whitespace separates tokens and belongs
     * to none; an unterminated literal or comment runs to the end of the text.
     */
    static List<int[]> tokenize(String text, boolean sqlSyntax) {
        List<int[]> tokens = new ArrayList<>();
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (sqlSyntax && c == '-' && i + 1 < length && text.charAt(i + 1) == '-' || sqlSyntax && c == '#') {
                int lineEnd = text.indexOf('\n', i);
                i = lineEnd < 0 ? length : lineEnd;
                tokens.add(new int[]{start, i, TOKEN_COMMENT});
                continue;
            }
            if (sqlSyntax && c == '/' && i + 1 < length && text.charAt(i + 1) == '*') {
                int commentEnd = text.indexOf("*/", i + 2);
                i = commentEnd < 0 ? length : commentEnd + 2;
                tokens.add(new int[]{start, i, TOKEN_COMMENT});
                continue;
            }
            if (c == '\'' || c == '"' || sqlSyntax && c == '`') {
                i = endOfQuoted(text, i, c, sqlSyntax);
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                while (i < length && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$'
                        || (text.charAt(i) == '.' && Character.isDigit(c)))) {
                    i++;
                }
            } else {
                i++;
            }
            tokens.add(new int[]{start, i, TOKEN_OTHER});
        }
        return tokens;
    }

    private static int endOfQuoted(String text, int open, char quote, boolean sqlSyntax) {
        int i = open + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (!sqlSyntax && c == '\\') {
                i += 2;
                continue;
            }
            if (c == quote) {
                if (sqlSyntax && i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return text.length();
    }
}
