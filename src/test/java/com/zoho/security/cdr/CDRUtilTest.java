/*
 * Checks that CDRUtil neutralises spreadsheet formula triggers in CSV cells and quotes cells on
 * request.
 */
package com.zoho.security.cdr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Each input is passed as the assertion message, so a failure names the trigger that slipped
 * through.
 */
class CDRUtilTest {

	@Test
	void prefixesOnlyValuesStartingWithAFormulaTrigger() {
		// The ASCII triggers =, +, -, @, tab, CR and LF are covered, along with the fullwidth
		// equals, plus, hyphen-minus and commercial-at forms.
		for (String trigger : new String[] {"=1+2", "+1", "-1", "@SUM(A1)", "\tx", "\rx", "\nx", "\uFF1D1", "\uFF0B1", "\uFF0D1", "\uFF20x"}) {
			assertEquals("'" + trigger, CDRUtil.sanitizeCSVCell(trigger), trigger);
		}
		assertEquals("a=b", CDRUtil.sanitizeCSVCell("a=b"));
		// Only the first character counts, so a leading space defeats the prefix; null and empty
		// both give the empty string.
		assertEquals(" =1", CDRUtil.sanitizeCSVCell(" =1"));
		assertEquals("", CDRUtil.sanitizeCSVCell(""));
		assertEquals("", CDRUtil.sanitizeCSVCell(null));
	}

	@Test
	void quoteAllWrapsTheCellAndDoublesInnerQuotes() {
		assertEquals("\"a\"\"b\"", CDRUtil.sanitizeCSVCell("a\"b", true));
		// The quote prefix is added first and sits inside the wrapping quotes, and the inner
		// quotes of the formula are then doubled.
		assertEquals("\"'=HYPERLINK(\"\"x\"\")\"", CDRUtil.sanitizeCSVCell("=HYPERLINK(\"x\")", true));
		assertEquals("\"\"", CDRUtil.sanitizeCSVCell(null, true));
		assertEquals("a\"b", CDRUtil.sanitizeCSVCell("a\"b", false));
	}
}
