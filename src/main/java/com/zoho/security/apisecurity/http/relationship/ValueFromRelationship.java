/*
 * A value-from edge read from config data: the base description and target come from the
 * SOURCE_DESCRIPTION and SOURCE keys, and the parameter from the NAME key. Only a resolvable edge,
 * with both target and parameter, enters the consumer index, and the validator checks its source
 * output against the target's declared outputs. There are two phrases: phrase describes the edge
 * and argPhrase the argument itself, and both prefer the declared description.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.http.config.APIRelationshipConfigSchema;
import com.zoho.security.config.ConfigData;

import java.util.Objects;

/**
 * A fill-from edge: this source's {@code parameter} should be taken from a value the {@code target}
 * tool returns. Carries the {@code parameter} name and an optional {@code sourceApiOutput} naming
 * which declared output of the {@code target} provides it.
 *
 * <p>The {@code target} may be absent; such an edge is not resolvable.
 */
public final class ValueFromRelationship extends APIRelationship {

    /** The source's own parameter whose value is filled from the target. */
    private final String parameter;

    /** The named {@code <output>} of the target that provides the value, or {@code null} when unspecified. */
    private final String sourceOutput;

    public ValueFromRelationship(ConfigData configData) {
        super(configData.get(APIRelationshipConfigSchema.ValueFrom.SOURCE_DESCRIPTION),
                configData.get(APIRelationshipConfigSchema.ValueFrom.SOURCE));
        this.parameter = emptyToNull(configData.get(APIRelationshipConfigSchema.ValueFrom.NAME));
        this.sourceOutput = emptyToNull(configData.get(APIRelationshipConfigSchema.ValueFrom.SOURCE_OUTPUT));
    }

    @Override
    public Type getType() {
        return Type.VALUE_FROM;
    }

    public String getParameter() {
        return parameter;
    }

    public String getSourceOutput() {
        return sourceOutput;
    }

    /** Whether both a target and a parameter are present. */
    public boolean isResolvable() {
        // A missing parameter alone makes the edge unresolvable, even when the target is set.
        return getTarget() != null && parameter != null;
    }

    @Override
    protected String synthesizedPhrase() {
        if (sourceOutput != null) {
            // Example: parameter customerId, target findCustomer and output id give "If you do not
            // have a valid 'customerId', get it from 'findCustomer' (its 'id' output)."
            return "If you do not have a valid '" + parameter + "', get it from '" + getTarget()
                    + "' (its '" + sourceOutput + "' output).";
        }
        return "If you do not have a valid '" + parameter + "', call '" + getTarget() + "' first to obtain it.";
    }

    /** A phrase for the argument itself: the description when present, else one naming the target
     * and, if set, its source output. */
    public String argPhrase() {
        if (getDescription() != null) {
            return getDescription();
        }
        if (sourceOutput != null) {
            // The same inputs give "Get a valid value from 'findCustomer' (its 'id' output)."; the
            // parameter is left out because the sentence describes that argument.
            return "Get a valid value from '" + getTarget() + "' (its '" + sourceOutput + "' output).";
        }
        return "Get a valid value from '" + getTarget() + "'.";
    }

    @Override
    protected void writeAttributes(ObjectNode node) {
        put(node, "parameter", parameter);
        // The wire attribute is named sourceApiOutput, although the field is sourceOutput.
        put(node, "sourceApiOutput", sourceOutput);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        ValueFromRelationship that = (ValueFromRelationship) other;
        return Objects.equals(parameter, that.parameter)
                && Objects.equals(sourceOutput, that.sourceOutput);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parameter, sourceOutput);
    }

    @Override
    public String toString() {
        return "value-from->" + getTarget() + "(" + parameter + ")";
    }
}
