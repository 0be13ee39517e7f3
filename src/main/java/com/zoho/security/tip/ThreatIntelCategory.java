/*
 * Lists the threat-intelligence categories, each with a fixed slot count. Each category gives its
 * directory name, its reporting sources and a file-name prefix.
 */
package com.zoho.security.tip;

import com.google.common.base.CharMatcher;

import java.util.List;

public enum ThreatIntelCategory {
    ZOHO_INT(8),
    BLACKLIST_IOCS(4),
    NON_OEM_INT(4),
    OEM_INT(4),
    NATIONAL_INT(4);

    private final int totalSlots;

    ThreatIntelCategory(int totalSlots) {
        this.totalSlots = totalSlots;
    }

    public String getDirectoryName() {
        return name();
    }

    int totalSlots() {
        return totalSlots;
    }

    public List<ReportingSource> getReportingSources() {
        return ReportingSource.inCategory(this);
    }

    /**
     * Underscores are removed and one is appended: NON_OEM_INT becomes "NONOEMINT_".
     */
    public String getFileNamePrefix() {
        return CharMatcher.is('_').removeFrom(name()) + TIPAgentConstants.UNDERSCORE;
    }
}
