/*
 * Checks how ThresholdConfiguration turns indicators into a verdict: under the built-in defaults,
 * under a JSON object of per-source [monitor, block] pairs, and with a fallback to the defaults
 * for any invalid text.
 */
package com.zoho.security.tip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ThresholdConfigurationTest {

    /**
     * Wraps one indicator in a list; an empty result means no threshold was met.
     */
    private static Optional<ThreatReport.ActionType> verdict(ThresholdConfiguration config, ReportingSource source, int score) {
        return config.actionTypeOf(List.of(new IndicatorDetails(source, score)));
    }

    @Test
    void defaultsBlockAt90AndMonitorAt75ExceptForTheNationalAndBlacklistSources() {
        ThresholdConfiguration defaults = ThresholdConfiguration.defaults();
        assertEquals(Optional.of(ThreatReport.ActionType.BLOCKING), verdict(defaults, ReportingSource.TIP, 90));
        assertEquals(Optional.of(ThreatReport.ActionType.MONITORING), verdict(defaults, ReportingSource.CROWD_STRIKE, 75));
        assertEquals(Optional.empty(), verdict(defaults, ReportingSource.TIP, 74));
        // CERT_IN monitors from 25, NCIIPC gives nothing at 49, and BLACKLIST blocks even at score
        // 0.
        assertEquals(Optional.of(ThreatReport.ActionType.MONITORING), verdict(defaults, ReportingSource.CERT_IN, 25));
        assertEquals(Optional.empty(), verdict(defaults, ReportingSource.NCIIPC, 49));
        assertEquals(Optional.of(ThreatReport.ActionType.BLOCKING), verdict(defaults, ReportingSource.BLACKLIST, 0));
        // Any blocking indicator wins over a monitoring one, in either order.
        assertEquals(Optional.of(ThreatReport.ActionType.BLOCKING), defaults.actionTypeOf(List.of(
                new IndicatorDetails(ReportingSource.TIP, 80), new IndicatorDetails(ReportingSource.RBI, 95))));
    }

    @Test
    void aValidObjectSetsOnlyTheNamedSources() {
        // TIP monitors from 10 and blocks from 20; CERT_IN's [100,100] gives nothing below 100.
        ThresholdConfiguration config = ThresholdConfiguration.fromJson("{\"TIP\":[10,20],\"CERT_IN\":[100,100]}");
        assertEquals(Optional.of(ThreatReport.ActionType.BLOCKING), verdict(config, ReportingSource.TIP, 20));
        assertEquals(Optional.of(ThreatReport.ActionType.MONITORING), verdict(config, ReportingSource.TIP, 10));
        assertEquals(Optional.empty(), verdict(config, ReportingSource.CERT_IN, 99));
        // Sources left out get no verdict at all, not the defaults.
        assertEquals(Optional.empty(), verdict(config, ReportingSource.RBI, 100));
    }

    @Test
    void anyInvalidValueFallsBackToTheDefaults() {
        // Rejected inputs include a lowercase source name, monitor above block, 101, a negative
        // value, a decimal, a string, a single-element pair and an unknown source beside a valid
        // entry.
        String[] invalid = {null, " ", "not json", "[]", "{}", "{\"tip\":[75,90]}", "{\"TIP\":[90,75]}",
                "{\"TIP\":[75,101]}", "{\"TIP\":[-1,90]}", "{\"TIP\":[75.0,90]}", "{\"TIP\":[\"75\",90]}", "{\"TIP\":[75]}",
                "{\"TIP\":[10,20],\"NOBODY\":[1,2]}"};
        for (String json : invalid) {
            // assertSame shows that fromJson returns the defaults object itself.
            assertSame(ThresholdConfiguration.defaults(), ThresholdConfiguration.fromJson(json), json);
        }
    }
}
