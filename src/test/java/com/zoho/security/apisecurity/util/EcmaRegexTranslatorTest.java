/*
 * Checks EcmaRegexTranslator: Java patterns become anchored ECMA-262 patterns that accept the same
 * input, constructs whose meaning differs are refused, ECMA patterns are validated, and catch-all
 * path segments are repeated over '/'.
 */
package com.zoho.security.apisecurity.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class EcmaRegexTranslatorTest {

    @Test
    void translatesAndAnchorsEachTopLevelBranch() {
        // Each top-level branch is anchored on its own, so a|b becomes ^a$|^b$; the form ^a|b$
        // would tie each anchor to one branch only.
        assertEquals("^a$|^b$", EcmaRegexTranslator.translate("a|b").getPattern());
        assertEquals("^[a-z]+\\d{2,3}$", EcmaRegexTranslator.translate("[a-z]+\\d{2,3}").getPattern());
        // A null pattern becomes ^$, which accepts only the empty string.
        assertEquals("^$", EcmaRegexTranslator.translate(null).getPattern());

        // The inline case-insensitive flag has no ECMA-262 form, so it is spelled out as classes.
        EcmaRegexTranslator.Result caseless = EcmaRegexTranslator.translate("(?i)ab");
        assertEquals("^[aA][bB]$", caseless.getPattern());
        // Because the pattern is anchored, find() acts as a full match: Ab passes, and the leading
        // ^ rejects xab.
        assertTrue(Pattern.compile(caseless.getPattern()).matcher("Ab").find());
        assertFalse(Pattern.compile(caseless.getPattern()).matcher("xab").find());
    }

    @Test
    void refusesConstructsWhoseMeaningDiffers() {
        // The inputs are a word boundary, a possessive quantifier, an atomic group, a $ in
        // mid-pattern, a Unicode property class and an unclosed group; each must report
        // unsupported, a null pattern and a text starting with refused: .
        for (String pattern : new String[] {"\\bword", "a++", "(?>x)", "x$y", "\\p{L}", "(a"}) {
            EcmaRegexTranslator.Result result = EcmaRegexTranslator.translate(pattern);
            assertFalse(result.isSupported(), pattern);
            assertNull(result.getPattern(), pattern);
            assertTrue(result.toString().startsWith("refused: "), pattern);
        }
        // getUnsupported names the construct that caused the refusal, here possessive.
        assertTrue(EcmaRegexTranslator.translate("a++").getUnsupported().contains("possessive"));
    }

    @Test
    void validatesEcmaPatternsWithoutRewritingThem() {
        assertEquals("^\\d+$", EcmaRegexTranslator.validate("\\d+").getPattern());
        // validate only anchors a pattern with a named group and its back-reference. A numbered
        // reference to a group that does not exist (\2 with one group) is refused, and so is a
        // named reference with no group.
        assertEquals("^(?<n>a)\\k<n>$", EcmaRegexTranslator.validate("(?<n>a)\\k<n>").getPattern());
        assertFalse(EcmaRegexTranslator.validate("(a)\\2").isSupported());
        assertFalse(EcmaRegexTranslator.validate("\\k<n>").isSupported());
    }

    @Test
    void repeatsACatchAllSegmentUpToTheLimit() {
        String repeated = EcmaRegexTranslator.translateRepeatedSegments("[a-z]+", 3).getPattern();
        // With limit 3 the segment appears once and then up to two more times, each after a single
        // '/'. Three segments therefore match, four do not, and an empty segment between slashes
        // fails.
        assertEquals("^(?:[a-z]+)(?:/(?:[a-z]+)){0,2}$", repeated);
        Pattern segments = Pattern.compile(repeated);
        assertTrue(segments.matcher("ab/cd/ef").matches());
        assertFalse(segments.matcher("ab/cd/ef/gh").matches());
        assertFalse(segments.matcher("ab//cd").matches());

        // The input's own ^ and $ are removed before wrapping, and with limit 1 the repeated part
        // is left out entirely.
        assertEquals("^(?:a)$", EcmaRegexTranslator.translateRepeatedSegments("^a$", 1).getPattern());
        // A back-reference inside the repeated segment makes the result unsupported.
        assertFalse(EcmaRegexTranslator.translateRepeatedSegments("(a)\\1", 2).isSupported());
        // validateRepeatedSegments builds the same shape, here with limit 2, which allows {0,1}
        // further segments.
        assertEquals("^(?:[0-9]+)(?:/(?:[0-9]+)){0,1}$",
                EcmaRegexTranslator.validateRepeatedSegments("[0-9]+", 2).getPattern());
    }
}
