/*
 * Models the five relationship kinds behind one abstract base that normalizes the description and
 * target, chooses the human phrase and builds the JSON object. A subclass only reports its kind,
 * synthesizes a fallback sentence and writes its own attributes. getMeta calls these hooks in a
 * fixed order, so every kind shares the same field layout. Equality compares the concrete class
 * first, so relationships of different kinds are never equal, even with the same target and
 * description.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * A declared relationship between an MCP tool and another catalog operation.
 *
 * <p>Every subtype extends this base: it supplies its {@linkplain Type kind} and its own attributes,
 * while this class owns everything they share — the optional human-written description, the
 * description-or-synthesized {@linkplain #phrase() phrase}, and construction of the
 * {@linkplain #getMeta() wire object}. Immutable and value-equal.
 */
public abstract class APIRelationship {

    /** The relationship's kind and its wire name. */
    public enum Type {
        VALUE_FROM("value-from"),
        DEPENDS_ON("depends-on"),
        FALLBACK("fallback"),
        RELATED("related"),
        OUTPUT("output");

        /** The {@code type} string this kind carries on the wire. */
        private final String wireName;

        Type(String wireName) {
            this.wireName = wireName;
        }

        public String getWireName() {
            return wireName;
        }

        /** The kind with the given wire name (trimmed, case-insensitive), or {@code null}. */
        public static Type of(String wireName) {
            // The input is trimmed and lower-cased with the root locale before lookup, so "
            // Depends-On " finds DEPENDS_ON, and an unknown name yields null rather than an
            // exception.
            return wireName == null ? null : BY_WIRE_NAME.get(wireName.trim().toLowerCase(Locale.ROOT));
        }

        /** Regex alternation of the wire names. */
        public static String wirePattern() {
            // Names are joined in declaration order with no escaping, giving
            // value-from|depends-on|fallback|related|output.
            StringJoiner joiner = new StringJoiner("|");
            for (Type type : values()) {
                joiner.add(type.wireName);
            }
            return joiner.toString();
        }

        /**
         * The index is filled by a static initializer that runs after all constants exist. An enum
         * constructor could not register itself here, because static fields are not yet
         * initialized while the constants are being built.
         */
        private static final Map<String, Type> BY_WIRE_NAME = byWireName();

        private static Map<String, Type> byWireName() {
            Map<String, Type> index = new HashMap<>();
            for (Type type : values()) {
                index.put(type.wireName, type);
            }
            return index;
        }
    }

    /** The declared human-written description, or {@code null} when absent. */
    private final String description;

    /** The referenced tool/API name, or {@code null} for targetless edges such as output. */
    private final String target;

    protected APIRelationship(String description, String target) {
        // Normalizing here makes null the single marker for "absent": phrase, getMeta and equals
        // only test for null, and " a b " compares equal to "a b".
        this.description = emptyToNull(description);
        this.target = emptyToNull(target);
    }

    public abstract Type getType();

    /** The declared description when present, else a sentence synthesized from the kind's fields. */
    public final String phrase() {
        return description != null ? description : synthesizedPhrase();
    }

    protected abstract String synthesizedPhrase();

    public String getDescription() {
        return description;
    }

    public String getTarget() {
        return target;
    }

    /** A detached wire object: {@code type}, {@code target} when present, the kind's attributes, and {@code description}. */
    public final ObjectNode getMeta() {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("type", getType().getWireName());
        put(node, "target", target);
        writeAttributes(node);
        // The description is written last and is always present, since phrase falls back to the
        // synthesized sentence. For example, a depends-on edge to 'getUser' with no description
        // yields type, target, then "Call 'getUser' before this tool.".
        node.put("description", phrase());
        return node;
    }

    /** Writes this kind's wire attributes — every optional one only when it has a value. */
    protected abstract void writeAttributes(ObjectNode node);

    /** Writes {@code field} only when {@code value} is non-null. */
    protected static void put(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }

    /** {@code null} for an empty or blank string, else the trimmed value. */
    protected static String emptyToNull(String value) {
        // Example: "  abc " becomes "abc", while "" and "   " both become null.
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }

    /** The description and target decide equality here; subtypes add their attributes. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps different kinds unequal. It also
        // lets a subclass equals cast the other object safely once this method returns true.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        APIRelationship that = (APIRelationship) other;
        return Objects.equals(description, that.description)
                && Objects.equals(target, that.target);
    }

    @Override
    public int hashCode() {
        // The class is hashed too, which keeps hashCode consistent with the class check in equals.
        return Objects.hash(getClass(), description, target);
    }

    @Override
    public String toString() {
        return getType().getWireName();
    }
}
