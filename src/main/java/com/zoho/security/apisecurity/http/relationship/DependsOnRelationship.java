/*
 * An ordering edge from a tool to the tool it must follow, read from config data with a trimmed
 * optional description, target and success criterion. A criterion, when present, switches the
 * synthesized phrase to conditional wording and adds successCriteria to the JSON object. Equality
 * and hashing extend the base with the criterion.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.http.config.APIRelationshipConfigSchema;
import com.zoho.security.config.ConfigData;

import java.util.Objects;

/**
 * An explicit ordering edge: the source must run after the {@code target} tool. An optional
 * {@code success-criteria} turns the edge into a gate — the source runs only when the criteria hold.
 */
public final class DependsOnRelationship extends APIRelationship {

    /** A free-text success criterion making the edge a gate, or {@code null} for a plain ordering. */
    private final String successCriteria;

    public DependsOnRelationship(ConfigData configData) {
        super(configData.get(APIRelationshipConfigSchema.DependsOn.DESCRIPTION),
                configData.get(APIRelationshipConfigSchema.DependsOn.TARGET));
        // Blank criteria become null, which makes isGate false and leaves the attribute out of
        // getMeta.
        this.successCriteria = emptyToNull(configData.get(APIRelationshipConfigSchema.DependsOn.SUCCESS_CRITERIA));
    }

    @Override
    public Type getType() {
        return Type.DEPENDS_ON;
    }

    public String getSuccessCriteria() {
        return successCriteria;
    }

    /** Whether the edge carries success criteria — a gate rather than a plain ordering. */
    public boolean isGate() {
        return successCriteria != null;
    }

    @Override
    protected String synthesizedPhrase() {
        if (successCriteria != null) {
            // Example: target checkQuota with criteria "remaining > 0" gives "First call
            // 'checkQuota' and proceed only if remaining > 0."; without criteria it gives "Call
            // 'checkQuota' before this tool.".
            return "First call '" + getTarget() + "' and proceed only if " + successCriteria + ".";
        }
        return "Call '" + getTarget() + "' before this tool.";
    }

    @Override
    protected void writeAttributes(ObjectNode node) {
        put(node, "successCriteria", successCriteria);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        // The cast holds because the base equals has already checked that the classes match.
        DependsOnRelationship that = (DependsOnRelationship) other;
        return Objects.equals(successCriteria, that.successCriteria);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), successCriteria);
    }

    @Override
    public String toString() {
        return "depends-on->" + getTarget();
    }
}
