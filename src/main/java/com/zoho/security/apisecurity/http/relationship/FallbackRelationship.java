/*
 * A fallback edge from a tool to its alternate. The status code is passed in separately from the
 * config data and normalized like the other text fields. The code is kept as text: appliesTo
 * matches an integer status by comparing strings, the phrase and JSON object mention the code only
 * when it is set, and toString appends it after an at sign.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.http.config.APIRelationshipConfigSchema;
import com.zoho.security.config.ConfigData;

import java.util.Objects;

/**
 * An ordered-fallback edge: when the source fails (optionally with a specific HTTP
 * {@code status-code}), the client should call the {@code target} instead.
 */
public final class FallbackRelationship extends APIRelationship {

    /** An HTTP status code as text (e.g. {@code "503"}), or {@code null} for any failure. */
    private final String statusCode;

    public FallbackRelationship(ConfigData configData, String statusCode) {
        super(configData.get(APIRelationshipConfigSchema.Fallback.DESCRIPTION),
                configData.get(APIRelationshipConfigSchema.Fallback.TARGET));
        this.statusCode = emptyToNull(statusCode);
    }

    @Override
    public Type getType() {
        return Type.FALLBACK;
    }

    /** The status code that triggers the fallback, or {@code null} for any failure. */
    public String getStatusCode() {
        return statusCode;
    }

    /** Whether the fallback applies to the given status: any failure, or this code specifically. */
    public boolean appliesTo(int status) {
        // The match is textual: "503" applies to 503, but "0503" would not. A null code applies to
        // every status.
        return statusCode == null || statusCode.equals(String.valueOf(status));
    }

    @Override
    protected String synthesizedPhrase() {
        // Example: target backupSearch with code 503 gives "If this tool fails with HTTP 503, use
        // 'backupSearch' instead."
        return "If this tool fails" + (statusCode != null ? " with HTTP " + statusCode : "")
                + ", use '" + getTarget() + "' instead.";
    }

    @Override
    protected void writeAttributes(ObjectNode node) {
        put(node, "statusCode", statusCode);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        FallbackRelationship that = (FallbackRelationship) other;
        return Objects.equals(statusCode, that.statusCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), statusCode);
    }

    @Override
    public String toString() {
        // Example: fallback->backupSearch@503, or fallback->backupSearch when no code is set.
        return "fallback->" + getTarget() + (statusCode == null ? "" : "@" + statusCode);
    }
}
