/*
 * Holds one declared path-parameter as an immutable value, built once through the nested Builder
 * that the parser in this package fills from XML. The constructor normalises the segment limit so
 * that only a catch-all parameter can span more than one segment, and copies the enum values into
 * a sorted, unmodifiable set. The condition and its reference stay package-private, while the
 * regex, enum values, description and example are public read-only properties.
 */
package com.zoho.security.api.route;

import com.zoho.security.rule.condition.StringCondition;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class holds the declared characteristics of a dynamic path-parameter
 */
public class PathParam {
	
	/**
	 * Segment limit a catch-all parameter gets when it is built with no max-segments value, which
	 * the builder signals with a negative number.
	 */
	static final int DEFAULT_CATCH_ALL_MAX_SEGMENTS = 10;

	private final String name;
	
	private final StringCondition condition;
	
	private final boolean catchAll;
	
	private final int maxSegments;

	private final String description;

	private final String descriptionRef;

	private final String example;

	private final String regex;

	private final SortedSet<String> enumValues;

	private PathParam(Builder builder) {
		name = builder.name;
		condition = builder.condition;
		catchAll = builder.catchAll;
		// A negative builder value means unset, so a catch-all gets the default of 10 and
		// otherwise keeps its own value. A non-catch-all is always 1 whatever was set:
		// catchAll=false with maxSegments 5 still yields 1.
		maxSegments = builder.catchAll ?
				(builder.maxSegments < 0 ? DEFAULT_CATCH_ALL_MAX_SEGMENTS : builder.maxSegments) :
				1;
		description = builder.description;
		descriptionRef = builder.descriptionRef;
		example = builder.example;
		regex = builder.regex;
		// Copied into a new TreeSet, so later changes to the builder's set don't reach this object
		// and iteration follows natural string order.
		enumValues = Collections.unmodifiableSortedSet(new TreeSet<>(builder.enumValues));
	}
	
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionRef() {
		return descriptionRef;
	}

	public String getExample() {
		return example;
	}

	public String getRegex() {
		return regex;
	}

	public SortedSet<String> getEnumValues() {
		return enumValues;
	}

	public boolean isCatchAll() {
		return catchAll;
	}
	
	public int getMaxSegment() {
		return maxSegments;
	}
	
	StringCondition getCondition() {
		return condition;
	}

	String getReference() {
		// Reads the REFERENCE entry from the condition's map form; this is the key under which the
		// parser supplies the raw regex or CSV enum text.
		return condition.getData(FormatFactory.MAP).getString("REFERENCE");
	}

	static final class Builder {
		private String name;

		private StringCondition condition;

		private boolean catchAll;

		/**
		 * -1 marks max-segments as unset, so the PathParam constructor can substitute the default
		 * for catch-alls.
		 */
		private int maxSegments = -1;

		private String description;

		private String descriptionRef;

		private String example;

		private String regex;

		/**
		 * Defaults to an empty set, so build() still has a set to copy when enumValues is never
		 * called, as for regex-based parameters.
		 */
		private Set<String> enumValues = Collections.emptySet();

		void name(String val) {
			name = val;
		}

		void condition(StringCondition val) {
			condition = val;
		}

		void catchAll(boolean val) {
			catchAll = val;
		}

		void maxSegments(int val) {
			maxSegments = val;
		}

		void description(String val) {
			description = val;
		}

		void descriptionRef(String val) {
			descriptionRef = val;
		}

		void example(String val) {
			example = val;
		}

		void regex(String val) {
			regex = val;
		}

		void enumValues(Set<String> val) {
			enumValues = val;
		}

		PathParam build() {
			return new PathParam(this);
		}
	}

}
