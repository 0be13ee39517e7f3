/*
 * Answers lookups that cross from one configuration entity to another: following schema $ref names
 * to a concrete schema, fetching registry-held regexes, descriptions and examples, and turning
 * string literals into typed values. An instance holds four name-keyed registries, taken from an
 * APISecurityConfiguration or passed in directly, with any null replaced by an empty map so that
 * lookups need no null check. Most instance methods take a Schema, consult its inline field or its
 * registry reference, and return null or an empty list when nothing is found. Static helpers for
 * ref chasing, literal typing and number parsing need no instance.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.util.EcmaRegexTranslator;
import com.zoho.security.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves cross-entity references in an APISecurityConfiguration:
 *
 *   - Reference chasing along {@code $ref} chains, with cycle detection.
 *   - Pattern resolution (inline or via regex registry).
 *   - Description / example resolution from the registry.
 *   - Type-aware literal parsing for enum, default, and const values.
 *   - Numeric-bound parsing for minimum / maximum / exclusiveMin / exclusiveMax / multipleOf
 *     (logs and omits on a non-numeric value).
 */
public final class ConfigurationResolver {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationResolver.class.getName());

    /**
     * Name-keyed registries read by the lookups below; the resolver never modifies them, and each
     * is either the caller's map or an immutable empty map.
     */
    private final Map<String, Schema> schemas;
    private final Map<String, RegexConfiguration> regexes;
    private final Map<String, Description> descriptions;
    private final Map<String, Example> examples;

    /**
     * A null configuration yields a resolver whose every lookup misses.
     */
    public ConfigurationResolver(final APISecurityConfiguration ctx) {
        this(
                ctx == null ? Collections.emptyMap() : ctx.getSchemas(),
                ctx == null ? Collections.emptyMap() : ctx.getRegexRegistry(),
                ctx == null ? Collections.emptyMap() : ctx.getDescriptions(),
                ctx == null ? Collections.emptyMap() : ctx.getExamples());
    }

    /**
     * Leaves the example registry empty, so examples() returns an empty list whenever a schema
     * sets exampleRef.
     */
    public ConfigurationResolver(final Map<String, Schema> schemas,
            final Map<String, RegexConfiguration> regexes,
            final Map<String, Description> descriptions) {
        this(schemas, regexes, descriptions, Collections.emptyMap());
    }

    public ConfigurationResolver(final Map<String, Schema> schemas,
            final Map<String, RegexConfiguration> regexes,
            final Map<String, Description> descriptions,
            final Map<String, Example> examples) {
        this.schemas = schemas == null ? Collections.emptyMap() : schemas;
        this.regexes = regexes == null ? Collections.emptyMap() : regexes;
        this.descriptions = descriptions == null ? Collections.emptyMap() : descriptions;
        this.examples = examples == null ? Collections.emptyMap() : examples;
    }

    public Schema resolveSchema(final Schema start) {
        return resolveSchema(this.schemas, start);
    }

    public Reference reference(final Schema start) {
        return reference(this.schemas, start);
    }

    public static Schema resolveSchema(final Map<String, Schema> schemas, final Schema start) {
        return reference(schemas, start).getTarget();
    }

    /**
     * Follows $ref names through the map until a schema without a ref is reached, recording each
     * name; schemas are tracked by identity, so reaching the same instance twice ends the walk as
     * a cycle. Example: A refs B, B refs C, C is inline gives chain [B, C] and target C; if B
     * instead refs A, the map entry, the walk stops with chain [B, A] and no target; a ref to an
     * absent name gives chain [that name] and no target.
     */
    public static Reference reference(final Map<String, Schema> schemas, final Schema start) {
        // A non-ref start resolves to itself with an empty chain; a null start has a null target
        // and so counts as unresolved.
        if (start == null || !start.isRef()) {
            return new Reference(Collections.emptyList(), start);
        }
        final List<String> chain = new ArrayList<>();
        final Set<Schema> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Schema current = start;
        while (current != null && current.isRef()) {
            if (!visited.add(current)) {
                return new Reference(chain, null);
            }
            chain.add(current.getRef());
            current = schemas.get(current.getRef());
        }
        return new Reference(chain, current);
    }

    public Schema schemaNamed(final String name) {
        return this.schemas.get(name);
    }

    public String resolveDescription(final String ref) {
        final Description d = ref == null ? null : this.descriptions.get(ref);
        return d == null ? null : d.getValue();
    }

    public String resolveExample(final String ref) {
        final Example e = ref == null ? null : this.examples.get(ref);
        return e == null ? null : e.getValue();
    }

    public String refName(final Schema schema) {
        return reference(schema).getName();
    }

    /**
     * Mandatoriness as asserted at {@code schema} or at its resolved $ref target.
     */
    public boolean isMandatory(final Schema schema) {
        // Needs a non-null schema. The target != schema test skips a second check when the schema
        // is not a ref, and an unresolved chain gives a null target and so false.
        if (schema.isMandatory()) {
            return true;
        }
        final Schema target = resolveSchema(schema);
        return target != null && target != schema && target.isMandatory();
    }

    /** Pattern declared inline or via the regex registry; {@code null} when absent or empty. */
    public String pattern(final Schema schema) {
        final String pattern = resolvePatternValue(schema);
        return pattern == null || pattern.isEmpty() ? null : pattern;
    }

    private String resolvePatternValue(final Schema schema) {
        // Once a patternRef is set the inline pattern is ignored, even when the registry has no
        // entry for the ref; the result is then null.
        if (schema.getPatternRef() == null) {
            return schema.getPattern();
        }
        final RegexConfiguration regex = this.regexes.get(schema.getPatternRef());
        return regex == null ? null : regex.getValue();
    }

    public String patternDialect(final Schema schema) {
        if (pattern(schema) == null) {
            return null;
        }
        // A registry pattern is always treated as Java syntax, an inline one only when its dialect
        // is java; a null result makes ecma() validate rather than translate the pattern.
        final boolean java = schema.getPatternRef() != null
                || "java".equals(schema.getPatternDialect());
        return java ? "java" : null;
    }

    public String namePattern(final PropertyNamePattern pnp) {
        // Same precedence as the schema pattern: a set ref wins over the inline name pattern, and
        // the value from either source goes through StringUtil.emptyToNull.
        if (pnp.getNamePatternRef() == null) {
            return StringUtil.emptyToNull(pnp.getNamePattern());
        }
        final RegexConfiguration regex = this.regexes.get(pnp.getNamePatternRef());
        return regex == null ? null : StringUtil.emptyToNull(regex.getValue());
    }

    public String namePatternDialect(final PropertyNamePattern pnp) {
        if (namePattern(pnp) == null) {
            return null;
        }
        // Unlike patternDialect, a registry ref does not imply Java here; only the
        // PropertyNamePattern's own flag decides.
        return pnp.isJavaDialect() ? "java" : null;
    }

    public EcmaRegexTranslator.Result ecmaPattern(final Schema schema) {
        return ecma(pattern(schema), patternDialect(schema));
    }

    public EcmaRegexTranslator.Result ecmaNamePattern(final PropertyNamePattern pnp) {
        return ecma(namePattern(pnp), namePatternDialect(pnp));
    }

    /**
     * Java patterns go to EcmaRegexTranslator.translate and all others to
     * EcmaRegexTranslator.validate.
     */
    private static EcmaRegexTranslator.Result ecma(final String pattern, final String dialect) {
        if (pattern == null) {
            return null;
        }
        return "java".equals(dialect)
                ? EcmaRegexTranslator.translate(pattern)
                : EcmaRegexTranslator.validate(pattern);
    }

    public String description(final Schema schema) {
        // The registry is consulted only when the inline description is null, so an empty inline
        // string still wins.
        if (schema.getDescription() != null) {
            return schema.getDescription();
        }
        return resolveDescription(schema.getDescriptionRef());
    }

    /** Returns the type-coerced enum values (Long/BigDecimal/Boolean/String) at this schema. */
    public List<Object> typedEnumValues(final Schema schema) {
        // getEnumValues must return a non-null list. Each entry is typed independently, so the
        // result can mix parsed values with raw strings that failed to parse.
        final List<String> raw = schema.getEnumValues();
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        final SchemaType type = schema.getType();
        final List<Object> out = new ArrayList<>(raw.size());
        for (final String v : raw) {
            out.add(typedLiteral(v, type));
        }
        return out;
    }

    public Object typedConstValue(final Schema schema) {
        final String raw = StringUtil.emptyToNull(schema.getConstValue());
        return raw == null ? null : typedLiteral(raw, schema.getType());
    }

    public Object typedDefaultValue(final Schema schema) {
        // Unlike typedConstValue, an empty default is not filtered out; typedLiteral hands it back
        // unchanged, because an empty string parses as neither a number nor a boolean.
        final String raw = schema.getDefaultValue();
        return raw == null ? null : typedLiteral(raw, schema.getType());
    }

    /**
     * Parses the trimmed text by type and falls back to the original, untrimmed string on failure.
     * INTEGER " 42 " gives Long 42, while "4.5" or the overflowing "9223372036854775808" stays a
     * string; NUMBER "1e3" gives BigDecimal 1E+3; BOOLEAN "TRUE" gives Boolean.TRUE but "yes"
     * stays a string.
     */
    public static Object typedLiteral(final String raw, final SchemaType type) {
        if (raw == null || type == null) {
            return raw;
        }
        final String trimmed = raw.trim();
        try {
            switch (type) {
                case INTEGER:
                    return Long.valueOf(trimmed);
                case NUMBER:
                    return new BigDecimal(trimmed);
                case BOOLEAN:
                    if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
                        return Boolean.valueOf(trimmed);
                    }
                    return raw;
                default:
                    return raw;
            }
        } catch (final NumberFormatException ignore) {
            return raw;
        }
    }

    /** Resolves a numeric schema keyword value to a {@link BigDecimal} for emission as a JSON-number literal. */
    public BigDecimal minimum(final Schema schema) {
        return numberOf("minimum", schema.getMinimum());
    }

    public BigDecimal maximum(final Schema schema) {
        return numberOf("maximum", schema.getMaximum());
    }

    public BigDecimal exclusiveMinimum(final Schema schema) {
        return numberOf("exclusiveMinimum", schema.getExclusiveMinimum());
    }

    public BigDecimal exclusiveMaximum(final Schema schema) {
        return numberOf("exclusiveMaximum", schema.getExclusiveMaximum());
    }

    public BigDecimal multipleOf(final Schema schema) {
        return numberOf("multipleOf", schema.getMultipleOf());
    }

    /** Example values for the schema: the referenced example, else the inline example, else the declared list. */
    public List<String> examples(final Schema schema) {
        // A set exampleRef decides alone: a registry miss gives an empty list, with no fallback to
        // the inline example or the declared list.
        if (schema.getExampleRef() != null) {
            final String resolved = resolveExample(schema.getExampleRef());
            return resolved == null ? Collections.<String>emptyList()
                    : Collections.singletonList(resolved);
        }
        if (schema.getExample() != null) {
            return Collections.singletonList(schema.getExample());
        }
        final List<Example> entries = schema.getExamples();
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> out = new ArrayList<>(entries.size());
        for (final Example entry : entries) {
            out.add(entry.getValue());
        }
        return out;
    }

    /**
     * Null or empty input returns null without logging; any other text BigDecimal rejects,
     * whitespace-only text included, logs a warning and returns null. Example: " 0.5 " gives 0.5.
     */
    public static BigDecimal numberOf(final String keyword, final String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(raw.trim());
        } catch (final NumberFormatException nfe) {
            // The quotes are doubled because the logger formats the message with MessageFormat,
            // where a lone quote starts literal text and would hide the placeholders.
            LOGGER.log(Level.WARNING, "JSON Schema conversion: keyword ''{0}'' value ''{1}'' is not numeric and is omitted",
                    new Object[] { keyword, raw });
            return null;
        }
    }

    /**
     * Outcome of chasing a schema's $ref chain.
     *
     *   - {@link #isResolved() resolved}: the chain terminated at an inline schema.
     *   - {@code !resolved}: cycle, or a $ref to a missing named schema.
     *
     * When unresolved, the {@link #getName() name} is the first entry of the chain.
     */
    public static final class Reference {
        private final List<String> chain;
        private final Schema target;

        /**
         * Empty chains share the immutable empty list; any other chain is wrapped read-only, and
         * the list wrapped is the local one built by reference.
         */
        private Reference(final List<String> chain, final Schema target) {
            this.chain = chain.isEmpty()
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(chain);
            this.target = target;
        }

        public List<String> getChain() {
            return this.chain;
        }

        public Schema getTarget() {
            return this.target;
        }

        public boolean isResolved() {
            return this.target != null;
        }

        /** Last $ref of a resolved chain, first $ref of an unresolved one, or {@code null} for an inline schema. */
        public String getName() {
            if (this.chain.isEmpty()) {
                return null;
            }
            // Chain [B, C] resolved to C gives C; the cycle chain [B, A] gives B, the ref the
            // starting schema declared.
            return this.target != null
                    ? this.chain.get(this.chain.size() - 1)
                    : this.chain.get(0);
        }
    }
}
