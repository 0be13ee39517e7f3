/*
 * Renders a Schema tree, its named definitions and an optional additionalProperties flag as a JSON
 * Schema document held in a Jackson ObjectNode. toJson renders the root through render, which
 * turns a reference into a $defs pointer, inlines the resolved target, or passes a concrete schema
 * to putBody. putBody emits keywords grouped by the schema's type checks and recurses through
 * properties, patternProperties, item lists, applicators and single sub-schemas. One resolver, set
 * at build time, is shared by every render call and answers reference names, descriptions,
 * regexes, bounds, examples and mandatory flags. A per-call deque of names being inlined keeps
 * recursive references from expanding forever, and value literals pass through typedValue to
 * become numbers, booleans, nulls, parsed JSON or text.
 */
package com.zoho.security.apisecurity.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zoho.security.apisecurity.util.EcmaRegexTranslator;
import com.zoho.security.util.json.JacksonLibrary;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transport form of a {@link Schema} tree as a JSON document. {@link #toJson()}
 * (and {@link #toString()}) derive the JSON document from the tree on demand.
 *
 * <p>
 * Besides the schema keywords, a {@code JsonSchema} carries
 * {@linkplain #getDefs definitions} (the {@code $defs} block) and the
 * {@linkplain #getAdditionalProperties additionalProperties} flag, which are
 * rendered only at the document root by {@link #toJson()}.
 * </p>
 *
 * <p>
 * The rendered document uses the 2020-12 JSON Schema vocabulary &#8212;
 * {@code $defs}/{@code $ref}, {@code pattern}, {@code prefixItems}, {@code const},
 * the numeric exclusive bounds as numbers, {@code contentSchema}, {@code required}
 * as a list &#8212; and {@code examples} as a list. References are rendered as
 * {@code #/$defs/} targets or inlined, and regexes in their ECMA form.
 * </p>
 *
 * @see Schema
 */
public class JsonSchema extends Schema {
    
    /** Factory for the JSON nodes of the rendered document. */
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    
    /** JSON handler; falls back to a local mapper when the shared one is absent. */
    private static final ObjectMapper MAPPER = JacksonLibrary.MAPPER != null ? JacksonLibrary.MAPPER : new ObjectMapper();
    
    /** Resolver; render paths delegate references, regex, description, bounds and examples to it. */
    private final ConfigurationResolver resolver;
    
    /** Definitions rendered to {@code $defs}; an unmodifiable ordered component set. */
    private final Map<String, Schema> defs;
    
    /** The {@code additionalProperties} flag; {@code null} when absent. */
    private final Boolean additionalProperties;

    /**
     * The schema keywords live in the builder's base Schema.Builder and are handed to the Schema
     * constructor; only the document-level state is kept here.
     */
    protected JsonSchema(JsonSchema.Builder builder) {
        super(builder.base);
        // With no resolver supplied, one over three empty maps is used, so every render path can
        // call the resolver without a null check.
        this.resolver = builder.resolver == null
                        ? new ConfigurationResolver(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap())
                        : builder.resolver;
        // Copying into a new LinkedHashMap means later def calls on the same builder do not reach
        // this instance, and the insertion order becomes the $defs output order.
        this.defs = Collections.unmodifiableMap(new LinkedHashMap<>(builder.defs));
        this.additionalProperties = builder.additionalProperties;
    }

    // --- static factories --------------------------------------------------------

    /** @return a fresh builder for a {@code JsonSchema}. */
    public static JsonSchema.Builder jsonBuilder() {
        return new JsonSchema.Builder();
    }

    // --- accessors ----------------------------------------------------------------

    /** @return the rendered definitions (unmodifiable, ordered); empty when there are none */
    public Map<String, Schema> getDefs() {
        return defs;
    }

    /** @return the {@code additionalProperties} flag; {@code null} when absent */
    public Boolean getAdditionalProperties() {
        return additionalProperties;
    }

    /** @return the mandatory property names of this schema, in declaration order */
    public List<String> getRequired() {
        // Nothing is stored for required; the names are recomputed from the properties through the
        // resolver on each call.
        return requiredOf(this);
    }

    // --- JSON rendering -----------------------------------------------------------

    /**
     * Renders the whole document as a JSON Schema 2020-12 object.
     *
     * <p>
     * The root schema is rendered in place, followed by {@code additionalProperties}
     * when set, and the stored definitions are emitted as {@code $defs}. A
     * {@code $ref} to a definition, or to a component already being expanded, stays
     * a {@code $defs} reference; any other resolvable reference is inlined.
     * </p>
     *
     * @return the document as a Jackson {@link ObjectNode}
     */
    public ObjectNode toJson() {
        // Each top-level render starts with an empty expansion trail, so no name is treated as
        // already being inlined.
        ObjectNode root = render(this, new ArrayDeque<String>());
        if (additionalProperties != null) {
            // This is written after the root keywords; putBody never writes additionalProperties,
            // so it cannot collide with an earlier entry.
            root.put("additionalProperties", additionalProperties.booleanValue());
        }
        if (!defs.isEmpty()) {
            // Each definition gets its own empty deque. Because a reference to any name in defs is
            // kept as a $ref, definitions are never inlined into one another or into themselves.
            ObjectNode definitions = root.putObject("$defs");
            for (Map.Entry<String, Schema> def : defs.entrySet()) {
                definitions.set(def.getKey(), render(def.getValue(), new ArrayDeque<String>()));
            }
        }
        return root;
    }

    /**
     * Renders the whole document as compact JSON text. Equivalent to
     * {@code toJson().toString()}.
     */
    @Override
    public String toString() {
        // Nothing is cached, so each call rebuilds the whole node tree from the schema.
        return toJson().toString();
    }

    // --- recursive rendering ------------------------------------------------------

    /**
     * Renders to a JSON Schema 2020-12 object node.
     * {@code expanding} carries the component names currently being expanded by
     * reference inlining, so a named component that appears inside its own subtree
     * is kept as a {@code $ref} rather than inlined again, keeping the document
     * finite even for recursive schemas.
     */
    private ObjectNode render(Schema schema, Deque<String> expanding) {
        ObjectNode node = NODES.objectNode();
        // A missing schema becomes an empty object, which adds no constraint where it is set.
        if (schema == null) {
            return node;
        }

        if (schema.isRef()) {
            String refName = resolver.refName(schema);
            // A reference to a definition, or to a component already expanded on this
            // path, stays a $defs reference. Any other reference the resolver can find
            // is inlined; an unresolvable one stays a $defs reference.
            if (defs.containsKey(refName) || expanding.contains(refName)) {
                node.put("$ref", "#/$defs/" + refName);
                // A non-nullable reference node also carries the referencing schema's own type
                // next to the $ref; a nullable one becomes anyOf the reference and null.
                if (!schema.isNullable()) {
                    putType(node, schema);
                }
                return orNull(node, schema);
            }
            Schema target = resolver.schemaNamed(refName);
            if (target != null) {
                // The name stays on the trail only while its target's subtree renders, so a later
                // sibling reference to the same component is inlined again rather than kept as a
                // $ref.
                expanding.push(refName);
                ObjectNode expanded = render(target, expanding);
                expanding.pop();
                // The inlined node replaces the reference; of the referencing schema, only its
                // nullability is carried over, as anyOf the inlined node and null.
                return orNull(expanded, schema);
            }
            // The resolver found no target, so the name is kept as a $defs pointer with the
            // schema's type, or as anyOf the pointer and null when the schema is nullable.
            node.put("$ref", "#/$defs/" + refName);
            if (!schema.isNullable()) {
                putType(node, schema);
            }
            return orNull(node, schema);
        }

        putBody(node, schema, expanding);
        return node;
    }

    /**
     * Renders every keyword a concrete schema carries &#8212; shared with a
     * definition's body so a {@code $defs} entry is exactly the component's schema.
     */
    private void putBody(ObjectNode node, Schema schema, Deque<String> expanding) {
        // This single type only decides how value literals are converted; with a null type,
        // typedValue keeps every literal as text.
        SchemaType singleType = schema.getType();

        // Core keywords.
        putType(node, schema);
        putText(node, "format", schema.getFormat());
        putText(node, "title", schema.getTitle());
        putText(node, "description", resolver.description(schema));
        if (schema.isDeprecated()) {
            node.put("deprecated", true);
        }

        // String keywords.
        if (schema.hasStringType()) {
            // A negative length means unset, while 0 is a real bound: minLength 0 is emitted as 0,
            // and -1 is omitted. The item and property counts below follow the same rule.
            if (schema.getMinLength() >= 0) {
                node.put("minLength", schema.getMinLength());
            }
            if (schema.getMaxLength() >= 0) {
                node.put("maxLength", schema.getMaxLength());
            }
            // The resolver supplies the regex already translated; when it has no ECMA form, ecma
            // yields null and putText omits the keyword.
            putText(node, "pattern", ecma(resolver.ecmaPattern(schema)));
            putText(node, "contentEncoding", schema.getContentEncoding());
            putText(node, "contentMediaType", schema.getContentMediaType());
            // contentSchema is emitted only when the schema has a string type, and it recurses
            // with the same expansion trail.
            putChild(node, "contentSchema", schema.getContentSchema(), expanding);
        }

        // Numeric keywords.
        if (schema.hasNumericType()) {
            // The bounds come from the resolver as BigDecimal values and are written as exact JSON
            // numbers; any bound the resolver returns as null is left out.
            putNumber(node, "minimum", resolver.minimum(schema));
            putNumber(node, "maximum", resolver.maximum(schema));
            putNumber(node, "exclusiveMinimum", resolver.exclusiveMinimum(schema));
            putNumber(node, "exclusiveMaximum", resolver.exclusiveMaximum(schema));
            putNumber(node, "multipleOf", resolver.multipleOf(schema));
        }

        // Array keywords.
        if (schema.hasArrayType()) {
            if (schema.getMinItems() >= 0) {
                node.put("minItems", schema.getMinItems());
            }
            if (schema.getMaxItems() >= 0) {
                node.put("maxItems", schema.getMaxItems());
            }
            if (schema.isUniqueItems()) {
                node.put("uniqueItems", true);
            }
        }

        // Object keywords.
        if (schema.hasObjectType()) {
            if (schema.getMinProperties() >= 0) {
                node.put("minProperties", schema.getMinProperties());
            }
            if (schema.getMaxProperties() >= 0) {
                node.put("maxProperties", schema.getMaxProperties());
            }
        }

        // Enumerated values.
        putValues(node, "enum", schema.getEnumValues(), singleType);
        // enum, const and default are emitted for every type, each literal converted by the single
        // declared type.
        putValue(node, "const", schema.getConstValue(), singleType);
        putValue(node, "default", schema.getDefaultValue(), singleType);

        // Illustrative values, as resolved by the resolver, surfaced only as "examples"
        // and typed by the schema's type like the other values.
        putValues(node, "examples", resolver.examples(schema), singleType);

        // Object-shaped keywords.
        if (schema.hasObjectType()) {
            // Properties recurse with the shared trail, so the recursion guard spans the whole
            // subtree and not only direct children.
            if (!schema.getProperties().isEmpty()) {
                ObjectNode properties = node.putObject("properties");
                for (Map.Entry<String, Schema> property : schema.getProperties().entrySet()) {
                    properties.set(property.getKey(), render(property.getValue(), expanding));
                }
            }
            // required is derived from the same properties map and appears only inside the object
            // branch, so a schema without an object type never lists required names.
            List<String> required = requiredOf(schema);
            if (!required.isEmpty()) {
                ArrayNode requiredNames = node.putArray("required");
                for (String name : required) {
                    requiredNames.add(name);
                }
            }
            putPatternProperties(node, schema, expanding);
        }

        // Array-shaped keywords.
        if (schema.hasArrayType()) {
            // prefixItems is written before items, and both appear only when the schema has an
            // array type.
            putComposition(node, "prefixItems", schema.getPrefixItems(), expanding);
            putChild(node, "items", schema.getItems(), expanding);
        }

        // Applicators.
        putComposition(node, "oneOf", schema.getOneOf(), expanding);
        putComposition(node, "anyOf", schema.getAnyOf(), expanding);
        putComposition(node, "allOf", schema.getAllOf(), expanding);
        putChild(node, "not", schema.getNot(), expanding);
    }

    /**
     * A nullable reference becomes anyOf the node and null, since keywords beside a $ref apply
     * together with it; a non-nullable one is returned as it is.
     */
    private static ObjectNode orNull(ObjectNode node, Schema schema) {
        if (!schema.isNullable()) {
            return node;
        }
        ObjectNode either = NODES.objectNode();
        either.putArray("anyOf").add(node).addObject().put("type", SchemaType.NULL.value());
        return either;
    }

    private static String ecma(EcmaRegexTranslator.Result resolved) {
        // A null translation result becomes a null pattern, which every caller treats as absent.
        return resolved == null ? null : resolved.getPattern();
    }

    /** Renders {@code patternProperties}, keyed by each pattern's ECMA form. */
    private void putPatternProperties(ObjectNode node, Schema schema, Deque<String> expanding) {
        if (schema.getPatternProperties().isEmpty()) {
            return;
        }
        ObjectNode patterns = node.putObject("patternProperties");
        for (Map.Entry<PropertyNamePattern, Schema> entry : schema
                        .getPatternProperties().entrySet()) {
            // A name pattern with no ECMA form is skipped.
            String key = ecma(resolver.ecmaNamePattern(entry.getKey()));
            // A skipped pattern also drops its sub-schema. If every pattern is skipped, the
            // patternProperties object created above stays empty. Two patterns with the same ECMA
            // form share one key, and the later one replaces the earlier.
            if (key == null) {
                continue;
            }
            ObjectNode valueNode = render(entry.getValue(), expanding);
            patterns.set(key, valueNode);
        }
    }

    /** @return the mandatory property names of {@code schema}, in declaration order */
    private List<String> requiredOf(Schema schema) {
        List<String> required = new ArrayList<>();
        // Properties are checked in the map's iteration order, and resolver.isMandatory decides
        // membership for each value schema.
        for (Map.Entry<String, Schema> property : schema.getProperties().entrySet()) {
            if (resolver.isMandatory(property.getValue())) {
                required.add(property.getKey());
            }
        }
        return required;
    }

    /**
     * Emits the {@code type} keyword: the declared type as a single name or a
     * list in the declared order, with {@code "null"} appended for a nullable schema.
     * A schema with no declared type and no nullability omits the keyword;
     * nullable-only emits the bare {@code "null"} type.
     */
    private static void putType(ObjectNode node, Schema schema) {
        List<SchemaType> types = schema.getTypes();
        // With types [STRING] and nullable, the output is STRING's value() name followed by the
        // null name in a list. With no types and nullable, it is the bare null name. With two
        // types and not nullable, it is a two-element list in declared order.
        if (types.isEmpty() && !schema.isNullable()) {
            return;
        }
        if (types.isEmpty()) {
            node.put("type", SchemaType.NULL.value());
            return;
        }
        if (types.size() == 1 && !schema.isNullable()) {
            node.put("type", types.get(0).value());
            return;
        }
        ArrayNode typeNames = node.putArray("type");
        for (SchemaType aType : types) {
            typeNames.add(aType.value());
        }
        if (schema.isNullable()) {
            typeNames.add(SchemaType.NULL.value());
        }
    }

    /** Renders a single sub-schema under {@code key}, if present. */
    private void putChild(ObjectNode node, String key, Schema child, Deque<String> expanding) {
        if (child != null) {
            // The child renders with the caller's trail, so a reference met here is checked
            // against the components already being expanded.
            node.set(key, render(child, expanding));
        }
    }

    /** Renders a non-empty sub-schema list (a composition or tuple item list) under {@code key}. */
    private void putComposition(ObjectNode node, String key, List<Schema> schemas, Deque<String> expanding) {
        // An empty list leaves the keyword out rather than writing an empty array.
        if (schemas.isEmpty()) {
            return;
        }
        ArrayNode array = node.putArray(key);
        for (Schema sub : schemas) {
            array.add(render(sub, expanding));
        }
    }

    /** Puts {@code key -> value} when {@code value} is non-empty. */
    private static void putText(ObjectNode node, String key, String value) {
        // An empty string counts as absent, so a blank title or format is never written.
        if (value != null && !value.isEmpty()) {
            node.put(key, value);
        }
    }

    /** Puts {@code key -> value} when {@code value} is present. */
    private static void putNumber(ObjectNode node, String key, BigDecimal value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    /** Renders a single authored value-literal by the schema's type, when present (see {@link #typedValue}). */
    private static void putValue(ObjectNode node, String key, String literal, SchemaType type) {
        // A single empty literal is dropped here, while putValues still converts empty literals
        // that sit inside a list.
        if (literal != null && !literal.isEmpty()) {
            node.set(key, typedValue(literal, type));
        }
    }

    /** Renders each authored value-literal by the schema's type, in order, under {@code key}; empty is omitted. */
    private static void putValues(ObjectNode node, String key, List<String> literals, SchemaType type) {
        if (literals.isEmpty()) {
            return;
        }
        ArrayNode array = node.putArray(key);
        for (String literal : literals) {
            // Each element is converted on its own, so one list can mix numbers and text when some
            // literals do not parse.
            array.add(typedValue(literal, type));
        }
    }

    /**
     * Converts one authored value-literal to a JSON node according to the declaring
     * schema's type. For a scalar schema the literal is first normalized to its typed
     * value (number to an exact numeric node, boolean to a boolean node, otherwise
     * text) so an authored {@code "3"} on an integer renders as the JSON number
     * {@code 3}. For an object or array schema a brace/bracket literal is parsed back
     * into JSON; an untyped literal stays text.
     */
    static JsonNode typedValue(String literal, SchemaType type) {
        // A null literal always becomes JSON null, whatever the type.
        if (literal == null) {
            return NODES.nullNode();
        }
        // Without a type, the literal is kept verbatim, untrimmed.
        if (type == null) {
            return TextNode.valueOf(literal);
        }
        // Trimming is used only to detect and parse braces and brackets; every text fallback keeps
        // the original literal.
        String trimmed = literal.trim();
        switch (type) {
            case OBJECT:
                // Example: " {\"a\":1} " on an object schema parses to an object node, while "abc"
                // stays the text "abc".
                return trimmed.startsWith("{") ? jsonOf(trimmed, literal) : TextNode.valueOf(literal);
            case ARRAY:
                return trimmed.startsWith("[") ? jsonOf(trimmed, literal) : TextNode.valueOf(literal);
            case NULL:
                // A null-typed schema turns every literal into JSON null.
                return NODES.nullNode();
            default:
                // Scalar types go to ConfigurationResolver.typedLiteral, whose result nodeOf maps
                // to a node; for example, an authored "3" on an integer becomes the number 3.
                return nodeOf(ConfigurationResolver.typedLiteral(literal, type), literal);
        }
    }

    /** Converts the resolver's typed value to its JSON node; any other value falls back to the text. */
    private static JsonNode nodeOf(Object typed, String fallbackText) {
        if (typed instanceof Long) {
            return NODES.numberNode((Long) typed);
        }
        if (typed instanceof BigDecimal) {
            return NODES.numberNode((BigDecimal) typed);
        }
        if (typed instanceof Boolean) {
            return NODES.booleanNode((Boolean) typed);
        }
        // Any other result, including a String or null, falls back to the original untrimmed text.
        return TextNode.valueOf(fallbackText);
    }

    /** Parses a brace/bracket literal back into a node, falling back to the verbatim text when it does not parse as JSON. */
    private static JsonNode jsonOf(String trimmed, String literal) {
        try {
            // Any parse failure is caught and turns into the verbatim text, so a malformed literal
            // never aborts rendering.
            return MAPPER.readTree(trimmed);
        } catch (Exception notJson) {
            return TextNode.valueOf(literal);
        }
    }

    /**
     * Builder for a {@link JsonSchema}. It fills a {@link Schema.Builder} used as a
     * composition base, plus the document-only definitions,
     * {@code additionalProperties} flag and resolver.
     */
    public static class Builder {
        /** The composition base holding the schema keywords. */
        protected final Schema.Builder base = Schema.builder();
        /**
         * Ordered definitions; a repeated name replaces the earlier entry but keeps its first
         * position.
         */
        protected final Map<String, Schema> defs = new LinkedHashMap<>();
        /**
         * Left null, the flag is omitted from the rendered document.
         */
        protected Boolean additionalProperties;
        /**
         * Left null, the constructor substitutes an empty resolver.
         */
        protected ConfigurationResolver resolver;

        /**
         * Instances come from jsonBuilder or from subclasses.
         */
        protected Builder() {}

        // --- fluent setters (the schema keywords delegate to the base) -------------

        public JsonSchema.Builder resolver(ConfigurationResolver val) {
            this.resolver = val;
            return this;
        }

        public JsonSchema.Builder property(String name, Schema val) {
            // Properties are forwarded to the base builder and become part of the root schema's
            // keywords.
            base.property(name, val);
            return this;
        }

        public JsonSchema.Builder def(String name, Schema val) {
            defs.put(name, val);
            return this;
        }

        public JsonSchema.Builder additionalProperties(Boolean val) {
            this.additionalProperties = val;
            return this;
        }

        // --- build -----------------------------------------------------------------

        public JsonSchema build() {
            // The definitions are copied at build time, so the builder can keep adding defs
            // without changing schemas it has already built.
            return new JsonSchema(this);
        }
    }
}
