/*
 * Names the four file-hash dataset files, main and daily for both the community and the premium
 * tiers, with each type's file name and reporting source.
 */
package com.zoho.security.tip;

public enum FileHashType {
    COMMUNITY_FILEHASH_MAIN("COMMUNITY_FILEHASH_MAIN", false),
    COMMUNITY_FILEHASH_DAILY("COMMUNITY_FILEHASH_DAILY", false),
    PREMIUM_FILEHASH_MAIN("PREMIUM_FILEHASH_MAIN", true),
    PREMIUM_FILEHASH_DAILY("PREMIUM_FILEHASH_DAILY", true);

    private final String baseName;
    private final boolean premium;

    FileHashType(String baseName, boolean premium) {
        this.baseName = baseName;
        this.premium = premium;
    }

    public String getFileName() {
        // The base name plus .bin, for example COMMUNITY_FILEHASH_DAILY.bin.
        return baseName + ".bin";
    }

    public boolean isPremium() {
        return premium;
    }

    public ReportingSource getReportedBy() {
        // Community types are credited to TIP, and premium types to the other reporting source.
        return premium ? ReportingSource.CROWD_STRIKE : ReportingSource.TIP;
    }
}
