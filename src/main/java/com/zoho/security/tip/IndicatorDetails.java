/*
 * Pairs a reporting source with its confidence score, and builds those pairs from a category's
 * score array.
 */
package com.zoho.security.tip;

import java.util.ArrayList;
import java.util.List;

/** One reporting source's confidence score for an indicator. */
public class IndicatorDetails {

    private final ReportingSource source;
    private final int score;

    public IndicatorDetails(ReportingSource source, int score) {
        this.source = source;
        this.score = score;
    }

    /** The scores are indexed by each source's slot; -1 means unreported. */
    public static List<IndicatorDetails> fromScores(int[] scores, ThreatIntelCategory category) {
        List<ReportingSource> sources = category.getReportingSources();
        List<IndicatorDetails> results = new ArrayList<>(sources.size());
        for (ReportingSource source : sources) {
            int slot = source.getSlot();
            // Skips any source whose slot lies past the end of the array or holds -1. Example:
            // scores {70, -1} with sources at slots 0, 1 and 2 give only the slot-0 source, with a
            // score of 70.
            if (slot < scores.length && scores[slot] != -1) {
                results.add(new IndicatorDetails(source, scores[slot]));
            }
        }
        return results;
    }

    public ReportingSource getReportedBy() {
        return source;
    }

    public int getConfidenceScore() {
        return score;
    }
}
