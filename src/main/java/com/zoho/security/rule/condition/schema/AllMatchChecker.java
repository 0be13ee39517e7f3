/*
 * Strategy that tells whether a condition reference matches every possible input, such as a
 * wildcard host "*". A schema builder may be given one; a condition whose reference it flags then
 * reports isAllMatch, so configuration that would match everything can be recognised. For a set of
 * references, one all-matching reference is enough.
 */
package com.zoho.security.rule.condition.schema;

import java.util.Collection;

@FunctionalInterface
public interface AllMatchChecker {

	/**
	 * Whether the single reference matches every input.
	 */
	boolean isAllMatch(String reference);

	/**
	 * Whether any of the references matches every input.
	 */
	default boolean isAllMatch(Collection<String> references) {
		for (String reference : references) {
			if (isAllMatch(reference)) {
				return true;
			}
		}
		return false;
	}
}
