/*
 * An output declaration with no target. The base always receives null here, so the validator's
 * target checks skip it. Name and jsonPath are trimmed, and become null when blank. Named outputs
 * are what value-from source output names are matched against, and what the consumer index turns
 * into a producer's value names.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.http.config.APIRelationshipConfigSchema;
import com.zoho.security.config.ConfigData;

import java.util.Objects;

/**
 * A produced output: this tool returns the {@code name} value so downstream value-from
 * consumers can reference it. Targetless; an optional hint locates the value in the response.
 */
public final class OutputRelationship extends APIRelationship {

    /** The name downstream value-from consumers reference to pull this value. */
    private final String name;

    /** An optional location hint for where the value appears in the response, or {@code null}. */
    private final String jsonPath;

    public OutputRelationship(ConfigData configData) {
        // Passing null as the target means getMeta never writes a target field for this kind.
        super(configData.get(APIRelationshipConfigSchema.Output.DESCRIPTION), null);
        this.name = emptyToNull(configData.get(APIRelationshipConfigSchema.Output.NAME));
        this.jsonPath = emptyToNull(configData.get(APIRelationshipConfigSchema.Output.JSON_PATH));
    }

    @Override
    public Type getType() {
        return Type.OUTPUT;
    }

    public String getName() {
        return name;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    @Override
    protected String synthesizedPhrase() {
        // Example: name orderId with jsonPath $.data.id gives "Emits 'orderId' at $.data.id for
        // use by other tools."
        return "Emits '" + name + "'" + (jsonPath != null ? " at " + jsonPath : "") + " for use by other tools.";
    }

    @Override
    protected void writeAttributes(ObjectNode node) {
        put(node, "name", name);
        put(node, "jsonPath", jsonPath);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        OutputRelationship that = (OutputRelationship) other;
        // Two outputs with the same name but different jsonPath hints are unequal.
        return Objects.equals(name, that.name) && Objects.equals(jsonPath, that.jsonPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, jsonPath);
    }

    @Override
    public String toString() {
        return "output:" + name;
    }
}
