/*
 * Holds one pair of Monitoring and Blocking score thresholds per Reporting Source and turns a
 * report's indicator confidence scores into a recommended action. fromJson checks every key, pair
 * and score of the JSON object. Any blank or rejected value gives the shared built-in instance, so
 * one bad entry discards the whole object. A parsed configuration holds only the sources named in
 * the JSON, and actionTypeOf ignores indicators from any other source. Instances cannot change
 * after construction and can be shared freely.
 */
package com.zoho.security.tip;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.json.JacksonLibrary;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Monitoring and Blocking Thresholds, one pair per Reporting Source.
 */
public final class ThresholdConfiguration {

	private static final Logger LOGGER = Logger.getLogger(ThresholdConfiguration.class.getName());

	/**
	 * Cap on the characters of a key or exception message that printable copies into error and log
	 * text.
	 */
	private static final int MAX_LOGGED_LENGTH = 200;

	/**
	 * Inclusive bounds that toScore enforces on every threshold.
	 */
	private static final int MIN_SCORE = 0;
	private static final int MAX_SCORE = 100;

	/** The thresholds used for every Reporting Source but CERT-IN, NCIIPC and BLACKLIST. */
	private static final Thresholds STANDARD = new Thresholds(75, 90);

	/**
	 * Must stay declared after STANDARD, because static fields initialize in order; declared
	 * earlier, defaultThresholds would store null for every standard source, and those sources
	 * would be skipped.
	 */
	private static final ThresholdConfiguration DEFAULT = new ThresholdConfiguration(defaultThresholds());

	private final Map<ReportingSource, Thresholds> thresholds;

	private ThresholdConfiguration(Map<ReportingSource, Thresholds> thresholds) {
		this.thresholds = Collections.unmodifiableMap(thresholds);
	}

	/**
	 * @return the built-in thresholds
	 */
	public static ThresholdConfiguration defaults() {
		return DEFAULT;
	}

	/**
	 * Parses the JSON object that {@code tip.source.threshold.config} stores,
	 * which maps a Reporting Source name to a [Monitoring, Blocking] pair.
	 *
	 * @param rawJSON the value of {@code tip.source.threshold.config}
	 * @return the parsed thresholds, or the defaults when the value is blank or
	 *         malformed
	 */
	public static ThresholdConfiguration fromJson(String rawJSON) {

		// When WAFCommonUtil.isValid rejects the value, parsing is skipped and the shared defaults
		// are returned.
		if (!WAFCommonUtil.isValid(rawJSON)) {
			return DEFAULT;
		}
		try {
			// Every key, pair or score error in parse throws IllegalArgumentException, so a partly
			// valid object is never applied in part.
			return new ThresholdConfiguration(parse(rawJSON));
		}
		catch (JsonProcessingException | IllegalArgumentException e) {

			// An invalid property must not take the blocking decision down with it.
			LOGGER.log(Level.SEVERE, "TIP threshold configuration rejected, using the default: {0}",
					printable(String.valueOf(e.getMessage())));
			return DEFAULT;
		}
	}

	/**
	 * Maps the indicators' confidence scores to the recommended action.
	 *
	 * <p>An indicator whose score reaches its Reporting Source's Blocking
	 * Threshold blocks outright; otherwise an indicator reaching its Monitoring
	 * Threshold monitors. Indicators from a Reporting Source without thresholds
	 * are skipped.
	 *
	 * @param indicators the indicators of the report
	 * @return {@link ThreatReport.ActionType#BLOCKING} when any score reaches
	 *         its Blocking Threshold,
	 *         {@link ThreatReport.ActionType#MONITORING} when any score
	 *         reaches its Monitoring Threshold, and {@link Optional#empty()}
	 *         otherwise
	 */
	public Optional<ThreatReport.ActionType> actionTypeOf(List<IndicatorDetails> indicators) {

		// Blocking returns at the first indicator that reaches it; monitoring only records a hit,
		// because a later indicator may still block. An empty list gives Optional.empty().
		boolean monitoring = false;
		for (IndicatorDetails indicator : indicators) {

			// Example with the defaults: a CERT_IN score of 30 misses 90 but reaches 25, so the
			// result is MONITORING unless a later indicator blocks.
			Thresholds pair = thresholds.get(indicator.getReportedBy());
			if (pair == null) {
				continue;
			}
			int score = indicator.getConfidenceScore();
			if (score >= pair.blocking) {
				return Optional.of(ThreatReport.ActionType.BLOCKING);
			}
			// Once set, the flag stays set for the rest of the loop.
			monitoring |= score >= pair.monitoring;
		}
		return monitoring ? Optional.of(ThreatReport.ActionType.MONITORING) : Optional.empty();
	}

	private static Map<ReportingSource, Thresholds>  parse(String rawJSON) throws JsonProcessingException {

		JsonNode root = JacksonLibrary.MAPPER.readTree(rawJSON);
		// Rejects arrays, scalars and {}, since an empty object would leave no source with
		// thresholds and every report would give no action.
		if (root == null || !root.isObject() || root.size() == 0) {
			throw new IllegalArgumentException("not a non-empty JSON object");
		}

		Map<ReportingSource, Thresholds> parsed = new EnumMap<>(ReportingSource.class);
		for (Iterator<Map.Entry<String, JsonNode>> fields = root.fields(); fields.hasNext();) {

			Map.Entry<String, JsonNode> field = fields.next();
			// Keys must be exact, case-sensitive constant names such as "CERT_IN".
			parsed.put(toReportingSource(field.getKey()), toThresholds(field.getKey(), field.getValue()));
		}
		return parsed;
	}

	private static ReportingSource toReportingSource(String name) {

		try {
			return ReportingSource.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("key " + printable(name) + " names no Reporting Source", e);
		}
	}

	private static Thresholds toThresholds(String source, JsonNode value) {

		// Example: [25, 90] is accepted, while [25] or {"m": 25} is rejected.
		if (!value.isArray() || value.size() != 2) {
			throw new IllegalArgumentException(printable(source) + " is not a [Monitoring, Blocking] pair");
		}

		int monitoring = toScore(source, value.get(0));
		int blocking = toScore(source, value.get(1));
		// Equal values are allowed; [0, 0] makes every score of zero or more block.
		if (monitoring > blocking) {
			throw new IllegalArgumentException(printable(source) + " has its Monitoring Threshold above its Blocking Threshold");
		}
		return new Thresholds(monitoring, blocking);
	}

	private static int toScore(String source, JsonNode value) {

		// isInt rejects 75.0, "75" and values that need a long; 0 and 100 themselves are accepted.
		if (!value.isInt() || value.intValue() < MIN_SCORE || value.intValue() > MAX_SCORE) {
			throw new IllegalArgumentException(printable(source) + " has a threshold that is not an integer within 0-100");
		}
		return value.intValue();
	}

	private static String printable(String value) {

		// Truncates before replacing, so the result never exceeds 200 characters; every char
		// outside printable ASCII, newlines included, becomes "?", e.g. "a\nb" gives "a?b".
		String bounded = (value.length() > MAX_LOGGED_LENGTH) ? value.substring(0, MAX_LOGGED_LENGTH) : value;
		// Untrusted text must not forge whole log lines.
		return bounded.replaceAll("[^\\x20-\\x7E]", "?");
	}

	private static Map<ReportingSource, Thresholds> defaultThresholds() {

		Map<ReportingSource, Thresholds> defaults = new EnumMap<>(ReportingSource.class);
		// Every constant starts at STANDARD, so a new Reporting Source gets 75/90 without changes
		// here; only the three below are overridden.
		for (ReportingSource source : ReportingSource.values()) {
			defaults.put(source, STANDARD);
		}
		defaults.put(ReportingSource.CERT_IN, new Thresholds(25, 90));
		defaults.put(ReportingSource.NCIIPC, new Thresholds(50, 90));
		defaults.put(ReportingSource.BLACKLIST, new Thresholds(0, 0));
		return defaults;
	}

	/**
	 * Holds one pair without checking it; only parse validates input, so the STANDARD instance can
	 * be shared by many map entries.
	 */
	private static final class Thresholds {

		private final int monitoring;

		private final int blocking;

		private Thresholds(int monitoring, int blocking) {
			this.monitoring = monitoring;
			this.blocking = blocking;
		}
	}
}
