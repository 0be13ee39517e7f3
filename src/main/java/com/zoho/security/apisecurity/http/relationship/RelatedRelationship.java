/*
 * A weak link to another tool, with a trimmed optional label that appears in the phrase, is
 * written as the parameter attribute and takes part in equality.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.http.config.APIRelationshipConfigSchema;
import com.zoho.security.config.ConfigData;

import java.util.Objects;

/**
 * A weak {@code related} edge: another catalog API the client may need, with no ordering and no
 * precondition. Carries an optional free {@code parameter} label.
 */
public final class RelatedRelationship extends APIRelationship {

    /** A free-form label linking the two APIs (e.g. a shared identifier), or {@code null}. */
    private final String parameter;

    public RelatedRelationship(ConfigData configData) {
        super(configData.get(APIRelationshipConfigSchema.Related.DESCRIPTION),
                configData.get(APIRelationshipConfigSchema.Related.TARGET));
        // A blank label becomes null, so the phrase omits the shares clause and getMeta omits
        // parameter.
        this.parameter = emptyToNull(configData.get(APIRelationshipConfigSchema.Related.PARAMETER));
    }

    @Override
    public Type getType() {
        return Type.RELATED;
    }

    public String getParameter() {
        return parameter;
    }

    @Override
    protected String synthesizedPhrase() {
        // Example: target getInvoice with label invoiceId gives "Related tool 'getInvoice' (shares
        // 'invoiceId')."
        return "Related tool '" + getTarget() + "'" + (parameter != null ? " (shares '" + parameter + "')" : "") + ".";
    }

    @Override
    protected void writeAttributes(ObjectNode node) {
        put(node, "parameter", parameter);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        RelatedRelationship that = (RelatedRelationship) other;
        return Objects.equals(parameter, that.parameter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parameter);
    }

    @Override
    public String toString() {
        // Only the target is printed, so two related edges that differ only in label print alike.
        return "related->" + getTarget();
    }
}
