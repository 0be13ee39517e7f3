/*
 * Collects custom attributes written without the "c-" prefix across config files and logs them in
 * one warning. Callers call beginFile for each file and record for each finding, then log once.
 * Each recorded offender is stamped with the current file name. record always sets a flag but
 * stores offenders only in development mode. log therefore prints either an aligned table of
 * offenders or a one-line hint.
 */
package com.adventnet.iam.security;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports custom attributes configured <i>without</i> the {@code c-} prefix.
 */
final class CustomAttributeReport {

	private static final Logger LOGGER = Logger.getLogger(CustomAttributeReport.class.getName());

	/**
	 * Copied into every offender recorded after the most recent beginFile call.
	 */
	private String currentFileName;
	private boolean hasUnprefixed;
	/**
	 * Insertion order is kept for the report, and a repeat of the same file, element and attribute
	 * appears only once.
	 */
	private final Set<Offender> offenders = new LinkedHashSet<>();

	/** Sets the source file of subsequently recorded findings. */
	void beginFile(String fileName) {
		this.currentFileName = fileName;
	}

	/**
	 * Records a single unprefixed custom attribute. The warning trigger flips on the first call; the developer-mode detail
	 * table only collects offenders when {@code developmentMode} is on.
	 */
	void record(String element, String attributeName, boolean developmentMode) {
		// The flag is set even outside development mode, so log can still warn when no offenders
		// were stored.
		this.hasUnprefixed = true;
		if (developmentMode) {
			this.offenders.add(new Offender(currentFileName, element, attributeName));
		}
	}

	/** Clears accumulated state. */
	void reset() {
		this.offenders.clear();
		this.hasUnprefixed = false;
	}

	/**
	 * Logs a report if any finding was recorded since the last {@link #reset()}. Shows the detailed table when offenders
	 * were collected in development mode, otherwise a single concise hint that points at the toggle.
	 */
	void log() {
		if (!hasUnprefixed) {
			return;
		}
		// This hint path returns without calling reset, so the flag stays set and a later log call
		// prints the hint again unless reset is called.
		if (offenders.isEmpty()) {
			LOGGER.log(Level.WARNING,
					"Custom attributes are used without the 'c-' prefix. Enable development.mode for the full report.");
			return;
		}
		// Column widths start at the header lengths and grow to the longest value. For example,
		// files "a.xml" and "policy-core.xml" give fileWidth 15, and rows are formatted with "
		// %-15s  %-7s  %s".
		int fileWidth = "File".length();
		int elementWidth = "element".length();
		for (Offender entry : offenders) {
			fileWidth = Math.max(fileWidth, entry.fileName.length());
			elementWidth = Math.max(elementWidth, entry.element.length());
		}
		String rowFormat = "  %-" + fileWidth + "s  %-" + elementWidth + "s  %s";
		StringBuilder report = new StringBuilder("Custom attributes missing 'c-' prefix:");
		report.append('\n').append(String.format(rowFormat, "File", "element", "attribute"));
		for (Offender entry : offenders) {
			report.append('\n').append(String.format(rowFormat, entry.fileName, entry.element, entry.attributeName));
		}
		LOGGER.log(Level.WARNING, report.toString());
		// After the table is logged, both the offenders and the flag are cleared, so the next log
		// call stays silent until something new is recorded.
		reset();
	}

	static final class Offender {
		final String fileName;
		final String element;
		final String attributeName;

		Offender(String fileName, String element, String attributeName) {
			this.fileName = fileName;
			this.element = element;
			this.attributeName = attributeName;
		}

		/**
		 * Equality over all three fields, with null-tolerant comparison, is what lets the
		 * LinkedHashSet drop duplicate findings.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Offender)) {
				return false;
			}
			Offender other = (Offender) o;
			return Objects.equals(fileName, other.fileName) && Objects.equals(element, other.element) && Objects.equals(attributeName, other.attributeName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(fileName, element, attributeName);
		}
	}
}
