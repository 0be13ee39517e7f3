/*
 * EnumSet helpers: building a set from an enum class and a (possibly empty) list of constants,
 * and merging two sets into a new one without changing either.
 */
package com.zoho.security.util;

import java.util.Arrays;
import java.util.EnumSet;

public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * @return a new set holding the given constants; empty when none are given
	 */
	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> enumOf(Class<E> enumClass, E... values) {
		EnumSet<E> set = EnumSet.noneOf(enumClass);
		if (values != null) {
			set.addAll(Arrays.asList(values));
		}
		return set;
	}

	/**
	 * @return a new set with the members of both; the arguments are left unchanged and either may
	 *         be null, but not both
	 */
	public static <E extends Enum<E>> EnumSet<E> mergeEnumSets(EnumSet<E> first, EnumSet<E> second) {
		if (first == null) {
			return EnumSet.copyOf(second);
		}
		EnumSet<E> merged = EnumSet.copyOf(first);
		if (second != null) {
			merged.addAll(second);
		}
		return merged;
	}
}
