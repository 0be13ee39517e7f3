/*
 * Models one validation schema for a body or parameter as an immutable value, reads it from
 * configuration and writes it back in the same shape. Reading goes of() → Builder.builderFrom,
 * which pulls every attribute from ConfigData, checks each named reference against the declared
 * schemas, descriptions, examples and regexes sets, and calls of() again for every nested schema.
 * finish() then builds a plain Schema or, when parts are declared, a MultipartSchema, and of()
 * applies the cross-field rules last. Because nesting recurses through of(), each child has passed
 * every rule before its parent is built. getData walks the tree the other way, writing the element
 * and attribute names builderFrom reads, while the Builder holds all mutable state until the
 * constructor copies its containers.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.apisecurity.util.CustomAttributeUtil;
import com.zoho.security.apisecurity.util.EcmaRegexTranslator;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.function.CheckedBiFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents the validation rules of a body or parameter.
 *
 * <p>Use one of the static factories to obtain an instance:
 * {@link #of(Set, Set, Set, Set, ConfigData)} builds a schema from its configuration,
 * {@link #ref(String)} builds a bare reference to a named schema.
 */
public class Schema {

    /**
     * Name of a named schema. When it is non-null the schema is a reference: getData writes only
     * the usage attributes, ref and type, and of() rejects it if any validation keyword is also
     * set.
     */
    private final String ref;
    private final String description;
    private final String descriptionRef;
    /**
     * Usage flag that writeUsage writes only when true; isReferenceOnly ignores it, so a reference
     * may still be mandatory.
     */
    private final boolean mandatory;
    private final String example;
    /**
     * Named examples. When read through readExampleContract, at most one of example, exampleRef
     * and this list is non-empty.
     */
    private final List<Example> examples;
    private final String exampleRef;
    private final boolean deprecated;
    /**
     * Allowed types in declaration order. Several may be listed, but of() rejects SchemaType.NULL
     * here because nullability lives in the separate nullable flag.
     */
    private final List<SchemaType> types;
    private final boolean nullable;
    private final String format;
    private final String title;
    private final ExternalDocs externalDocs;

    /**
     * Size bounds use -1 for undeclared and treat 0 as a real bound. putIfDeclared writes only
     * values of 0 or more, and isReferenceOnly and isEmpty test these bounds with < 0.
     */
    private final int minLength;
    private final int maxLength;
    /**
     * A schema from of() sets at most one of pattern and patternRef. patternDialect says whether
     * pattern is "java"; any other value, null included, gets the pattern checked as ECMA-262.
     */
    private final String pattern;
    private final String patternDialect;
    private final String patternRef;
    /**
     * Numeric bounds stay as the declared text and are never parsed here, so a value such as
     * "1.50" is written back by getData exactly as read.
     */
    private final String minimum;
    private final String maximum;
    private final String exclusiveMinimum;
    private final String exclusiveMaximum;
    private final String multipleOf;
    private final int minItems;
    private final int maxItems;
    private final boolean uniqueItems;
    /**
     * Delimiter that splits a string into an array before validation. of() allows it only when
     * types is exactly [ARRAY] and items is set.
     */
    private final Character split;
    private final int minProperties;
    private final int maxProperties;

    /**
     * Never null: the builder starts from an empty list, maps a null argument to an empty list,
     * and the constructor copies whatever it holds.
     */
    private final List<String> enumValues;
    private final String constValue;
    private final String defaultValue;
    private final String contentEncoding;
    private final String contentMediaType;
    private final Schema contentSchema;

    /**
     * Kept in declaration order by a LinkedHashMap, so getData writes properties in the order they
     * were read.
     */
    private final Map<String, Schema> properties;
    private final Map<PropertyNamePattern, Schema> patternProperties;
    private final List<Schema> prefixItems;
    private final Schema items;

    /**
     * Non-empty only for a media-type wrapper. of() forbids any nested schema from being one, so
     * only the outermost schema passed to of() may carry entries.
     */
    private final Map<MediaType, Schema> mediaTypes;
    private final List<Schema> oneOf;
    private final List<Schema> anyOf;
    private final List<Schema> allOf;
    private final Schema not;
    private final SchemaDiscriminator discriminator;
    /**
     * Sorted by name through the TreeMap copy made in the constructor. Iteration and written
     * output therefore follow natural String order, regardless of declaration order.
     */
    private final Map<String, String> customAttributes;

    /**
     * Returns all entries as an immutable copy.
     *
     * @param input the source list (possibly {@code null} / empty)
     * @param <T> the element type
     */
    private static <T> List<T> immutableList(List<T> input) {
        // Both null and empty map to the shared empty list. Anything else is copied first, so
        // adding to the builder after build() cannot change the built schema.
        return (input == null || input.isEmpty()) ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(input));
    }

    /**
     * Protected so a subclass can be built from the same Builder. Every container field is copied
     * or replaced by an empty one here, while nested Schema objects, ExternalDocs and the
     * discriminator are kept by reference.
     */
    protected Schema(Builder b) {
        this.ref = b.ref;
        this.description = b.description;
        this.descriptionRef = b.descriptionRef;
        this.mandatory = b.mandatory;
        this.nullable = b.nullable;
        this.example = b.example;
        this.examples = immutableList(b.examples);
        this.exampleRef = b.exampleRef;
        this.deprecated = b.deprecated;
        this.types = immutableList(b.types);
        this.format = b.format;
        this.title = b.title;
        this.externalDocs = b.externalDocs;
        this.minLength = b.minLength;
        this.maxLength = b.maxLength;
        this.pattern = b.pattern;
        this.patternDialect = b.patternDialect;
        this.patternRef = b.patternRef;
        this.minimum = b.minimum;
        this.maximum = b.maximum;
        this.exclusiveMinimum = b.exclusiveMinimum;
        this.exclusiveMaximum = b.exclusiveMaximum;
        this.multipleOf = b.multipleOf;
        this.minItems = b.minItems;
        this.maxItems = b.maxItems;
        this.uniqueItems = b.uniqueItems;
        this.split = b.split;
        this.minProperties = b.minProperties;
        this.maxProperties = b.maxProperties;
        // No null check is needed, because Builder.enumValues never stores null.
        this.enumValues = Collections.unmodifiableList(new ArrayList<>(b.enumValues));
        this.constValue = b.constValue;
        this.defaultValue = b.defaultValue;
        this.contentEncoding = b.contentEncoding;
        this.contentMediaType = b.contentMediaType;
        this.contentSchema = b.contentSchema;
        this.properties = b.properties.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(b.properties));
        this.patternProperties = b.patternProperties.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(b.patternProperties));
        this.prefixItems = immutableList(b.prefixItems);
        this.items = b.items;
        this.mediaTypes = b.mediaTypes.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(b.mediaTypes));
        this.oneOf = immutableList(b.oneOf);
        this.anyOf = immutableList(b.anyOf);
        this.allOf = immutableList(b.allOf);
        this.not = b.not;
        this.discriminator = b.discriminator;
        // The TreeMap copy reorders names: attributes added as "z" then "a" iterate as "a", "z".
        this.customAttributes = b.customAttributes.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new TreeMap<>(b.customAttributes));
    }

    /**
     * Starts an empty builder. Schemas built this way skip every check that of() applies.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a reference-only schema with no types or usage flags. Unlike of(), it does not check
     * refName against the declared schema names.
     */
    public static Schema ref(String refName) throws APISecConfigInitializationException {
        if (refName == null || refName.isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Schema ref name must not be null or empty");
        }
        return builder().ref(refName).build();
    }

    /**
     * Reads one schema element; the four sets hold the declared names of schemas, descriptions,
     * examples and regexes that references must match. Nested schemas are read first through
     * recursive calls, so an error deep in the tree surfaces before any check on this level. The
     * checks below run in a fixed order on the finished schema, and the first one that fails
     * decides the message.
     */
    public static Schema of(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes,
            ConfigData data) throws Exception {
        // Building must finish before validation, because the rules read the final fields and, for
        // a multipart schema, its parts as children.
        Schema schema = finish(schemas, descriptions, examples, regexes, Builder.builderFrom(schemas, descriptions, examples, regexes, data), data);
        // A $ref schema must be reference-only and must not also declare validation keywords.
        if (schema.isRef() && !schema.isReferenceOnly()) {
            // isReferenceOnly ignores description, examples, types, usage flags and custom
            // attributes. So ref="Pet" with type="object" and mandatory="true" passes, while
            // ref="Pet" with minLength="1" fails.
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Schema reference '" + schema.getRef() + "' must not also declare validation keywords");
        }
        // A schema owns at most one pattern form: an inline pattern or a named reference, never both.
        if (schema.getPattern() != null && schema.getPatternRef() != null) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Schema must not declare both pattern and pattern-ref '" + schema.getPatternRef() + "'");
        }
        // A schema may allow several types, but 'null' (nullability)
        // must be expressed with nullable="true" rather than as an entry in the type list.
        if (schema.getTypes().contains(SchemaType.NULL)) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Schema must not declare 'null' among its types; declare nullable=\"true\" instead");
        }
        // split turns a string on a delimiter into an array of the items schema, so it is only
        // meaningful on an array whose items declare each substring's kind.
        if (schema.getSplit() != null && (!schema.getTypes().equals(Collections.singletonList(SchemaType.ARRAY))
                || schema.getItems() == null)) {
            // split="," with type="array" and an items schema passes. type="array,string" fails
            // because the whole type list must equal [ARRAY], and type="array" without items fails
            // as well.
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Schema declaring split '" + schema.getSplit()
                            + "' must be of type array alone and declare items, each item being one piece of the split value");
        }
        // Only a request body or response content may declare media-types; no schema nested
        // inside another may.
        requireNoNestedMediaTypeWrapper(schema);
        // A pattern not declared as java is treated as ECMA-262 and must use only supported constructs.
        String patternDialect = schema.getPatternDialect();
        // Only the inline pattern is checked here; a patternRef names a shared regex and is only
        // checked for being declared.
        requirePortablePattern(schema.getPattern(), patternDialect, SchemaConfigSchema.PATTERN.getAttributeName());
        return schema;
    }

    /**
     * Fails when any schema directly nested within {@code schema} declares {@code media-types}.
     * Deeper levels are checked as each nested schema is read.
     */
    private static void requireNoNestedMediaTypeWrapper(Schema schema) throws APISecConfigInitializationException {
        // The schema passed in may itself be a wrapper; only its direct children are tested,
        // including the part contents and headers of a MultipartSchema.
        for (Schema child : schema.getAllChildSchemas()) {
            if (child.isMediaTypeWrapper()) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "A schema nested inside another schema must not declare media-types; only a request body or a response content may");
            }
        }
    }

    /**
     * Fails when an ECMA-262 pattern uses an unsupported construct; does nothing when the pattern
     * is declared as {@code java} or there is no pattern.
     *
     * @param pattern      the pattern source, or {@code null}
     * @param patternDialect which flavor the pattern is written in ({@code "java"} or null/ecma)
     * @param attribute    the declaring attribute name (for the message)
     * @throws APISecConfigInitializationException where an ECMA pattern uses an unsupported construct
     */
    static void requirePortablePattern(String pattern, String patternDialect, String attribute)
            throws APISecConfigInitializationException {
        // A null dialect or any value other than "java" means ECMA-262, so an absent
        // pattern-dialect and an unknown one both lead to validation.
        if (pattern == null || pattern.isEmpty() || "java".equals(patternDialect)) {
            return;
        }
        // The translator only decides support here; the pattern text stored on the schema is left
        // as declared.
        EcmaRegexTranslator.Result validated = EcmaRegexTranslator.validate(pattern);
        if (!validated.isSupported()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "The " + attribute + " '" + pattern + "' is declared as ECMA-262 but uses " + validated.getUnsupported()
                            + "; declare pattern-dialect=\"java\" if it is a WAF regex");
        }
    }

    /**
     * Finishes the {@link Builder} built by {@link Builder#builderFrom(Set, Set, Set, Set,
     * ConfigData)} into a {@link Schema}. A schema that declares parts
     * becomes a {@link MultipartSchema}, otherwise a plain {@link Schema} is built.
     */
    static Schema finish(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes,
            Builder builder, ConfigData c) throws Exception {
        // Parts are read only after builderFrom has finished, using the same declared-name sets,
        // so each part's content and header schemas go through the same checks. An empty map,
        // meaning no parts were declared, yields a plain Schema.
        Map<String, Part> parts = readParts(schemas, descriptions, examples, regexes, c);
        return parts.isEmpty() ? builder.build() : MultipartSchema.of(builder, parts);
    }

    /**
     * Each pattern-property entry holds a whole schema plus the name-pattern attributes. The key
     * is built from the name pattern, its dialect and its reference, and the value schema is read
     * through of().
     */
    private static void readPatternProperties(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes, ConfigData c, Builder b)
            throws Exception {
        for (DataFormat<?> entry : c.get(SchemaConfigSchema.PATTERN_PROPERTIES, h -> h).get(SchemaConfigSchema.PATTERN_PROPERTY)) {
            // Re-parsed against the full schema attribute set, so the entry can carry every schema
            // keyword besides its name-pattern attributes.
            ConfigData e = ConfigData.from(entry, SchemaConfigSchema.CONFIG_SCHEMA);
            String namePatternRef = e.get(SchemaConfigSchema.NAME_PATTERN_REF);
            // The reference is checked before the key or the value schema is built, so an
            // undeclared regex name is reported before any error inside the entry's schema.
            APIContractReferenceUtil.requireDeclared(regexes, namePatternRef, APISecurityConfigurationSchema.REGEXES.getAttributeName());
            PropertyNamePattern key = PropertyNamePattern.of(e.get(SchemaConfigSchema.NAME_PATTERN),
                    e.get(SchemaConfigSchema.NAME_PATTERN_DIALECT), namePatternRef);
            // put returns the previous value when an equal key is already present. A repeated name
            // pattern therefore becomes an error rather than a replacement.
            if (b.patternProperties.put(key, of(schemas, descriptions, examples, regexes, e)) != null) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE, "Duplicate pattern-property " + key);
            }
        }
    }

    /**
     * Every entry's schema is read through of() before any name is resolved, so an invalid nested
     * schema is reported before an unsupported media type name.
     */
    private static void readMediaTypes(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes, ConfigData c, Builder b)
            throws Exception {
        Map<String, Schema> entries = c.get(SchemaConfigSchema.MEDIA_TYPES, h -> h).get(
                        SchemaConfigSchema.MEDIA_TYPE, (rawName, e) -> of(schemas, descriptions, examples, regexes, e));
        for (Map.Entry<String, Schema> entry : entries.entrySet()) {
            // Raw names map to MediaType through fromMimeValue; a null result means the name is
            // not a supported type.
            MediaType mediaType = MediaType.fromMimeValue(entry.getKey());
            if (mediaType == null) {
                throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "media-type",
                        entry.getKey(), "Unsupported media type");
            }
            // Entries are added in read order; two names that resolve to the same MediaType leave
            // the later schema in the builder's map.
            b.mediaType(mediaType, entry.getValue());
        }
    }

    /**
     * Shared reader for prefix-items, oneOf, anyOf and allOf. Each member element is parsed
     * against the full schema attributes, read through of() and handed in document order to the
     * consumer, which is a builder adder.
     */
    private static void readComposition(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes, ConfigData wrapper,
                                 SchemaConsumer consumer) throws Exception {
        for (DataFormat<?> entry : wrapper.get(SchemaConfigSchema.COMPOSITION_MEMBER)) {
            consumer.accept(of(schemas, descriptions, examples, regexes, ConfigData.from(entry, SchemaConfigSchema.CONFIG_SCHEMA)));
        }
    }

    /**
     * Declared without a checked exception, so a consumer can only store the member; all reading
     * and validation happen in readComposition before accept is called.
     */
    private interface SchemaConsumer {
        void accept(Schema member);
    }

    /** Reads the parts container into named {@link Part}s (empty when absent). */
    private static Map<String, Part> readParts(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes,
            ConfigData c) throws Exception {
        // Each part is built by the Part constructor with the same declared-name sets, and the
        // resulting map is keyed by part name.
        return c.get(SchemaConfigSchema.PARTS, h -> h).get(
                SchemaConfigSchema.PART, (name, e) -> new Part(schemas, descriptions, examples, regexes, e));
    }

    /**
     * Reads the three example forms and checks exampleRef against the declared example names. It
     * enforces that a schema declares at most one form and that an unnamed entry in the named list
     * stands alone.
     */
    private static void readExampleContract(Set<String> examples, ConfigData c, Builder b) throws Exception {
        String example = c.get(SchemaConfigSchema.EXAMPLE);
        String exampleRef = c.get(SchemaConfigSchema.EXAMPLE_REF);
        APIContractReferenceUtil.requireDeclared(examples, exampleRef, APISecurityConfigurationSchema.EXAMPLES.getAttributeName());
        Map<String, Example> namedExamples = c.get(SchemaConfigSchema.EXAMPLES, h -> h)
                .get(SchemaConfigSchema.EXAMPLE_ENTRY, (CheckedBiFunction<String, ConfigData, Example>) Example::new);
        // A null key marks an example entry without a name. Two entries with one of them unnamed
        // give size 2 and make the read fail.
        if (namedExamples.size() > 1 && namedExamples.containsKey(null)) {
            throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                    SchemaConfigSchema.EXAMPLE.getAttributeName(), null,
                    "An example may omit its name only when it is the only example");
        }
        // Counts the declared forms: example="x" plus an exampleRef gives 2 and fails, while a
        // list of named examples alone gives 1.
        int forms = (example == null ? 0 : 1) + (exampleRef == null ? 0 : 1) + (namedExamples.isEmpty() ? 0 : 1);
        if (forms > 1) {
            throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                    SchemaConfigSchema.EXAMPLE.getAttributeName(), null,
                    "At most one example form may be declared: an inline example, an example-ref, or a list of named examples");
        }
        // All three are passed, so the forms that were not declared stay null or empty on the
        // builder.
        b.example(example);
        b.exampleRef(exampleRef);
        b.examples(new ArrayList<Example>(namedExamples.values()));
    }

    /**
     * Returns null when there are no types; otherwise each type's value() is joined with a single
     * comma and no spaces.
     */
    private static String joinTypes(List<SchemaType> types) {
        if (types.isEmpty()) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (SchemaType s : types) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(s.value());
        }
        return joined.toString();
    }

    /**
     * Writes a named map of schemas under {@code containerOption}: each schema becomes an
     * {@code entryOption} entry carrying its name.
     */
    public static void writeNamedSchemas(DataFormat<?> parent, String containerOption, String entryOption,
                                          Map<String, Schema> schemas, FormatFactory formatter) {
        // Each schema is written under entryOption and then given a NAME attribute holding its map
        // key. Entries keep the map's iteration order, and a reader can rebuild the named map.
        List<DataFormat> entries = new ArrayList<DataFormat>(schemas.size());
        for (Map.Entry<String, Schema> entry : schemas.entrySet()) {
            DataFormat<?> element = entry.getValue().getData(entryOption, formatter);
            // The name is added after getData, on the block the nested schema produced.
            element.put(SchemaConfigSchema.NAME.getAttributeName(), entry.getKey());
            entries.add(element);
        }
        APIContractDataUtil.putWrapper(parent, containerOption, entryOption, entries, formatter);
    }

    /**
     * Members are written in list order under the member element name readComposition reads, so
     * oneOf, anyOf, allOf and prefix-items are read back in the same order.
     */
    private static void writeComposition(DataFormat<?> parent, String containerOption, List<Schema> members,
                                  FormatFactory formatter) {
        List<DataFormat> entries = new ArrayList<DataFormat>(members.size());
        for (Schema member : members) {
            entries.add(member.getData(SchemaConfigSchema.COMPOSITION_MEMBER.getAttributeName(), formatter));
        }
        APIContractDataUtil.putWrapper(parent, containerOption, SchemaConfigSchema.COMPOSITION_MEMBER.getAttributeName(),
                entries, formatter);
    }

    /**
     * False is written as nothing, so an absent flag and a false flag produce the same output.
     */
    private static void putIfTrue(DataFormat<?> data, ConfigAttributeSchema<Boolean> option, boolean value) {
        if (value) {
            data.put(option.getAttributeName(), true);
        }
    }

    /**
     * The -1 sentinel is omitted while 0 is written: minLength 0 writes 0, and minLength -1 writes
     * nothing.
     */
    private static void putIfDeclared(DataFormat<?> data, String option, int value) {
        if (value >= 0) {
            data.put(option, value);
        }
    }

    /**
     * Returns the {@code descriptions} reference giving this schema's description, or {@code null}.
     */
    public String getDescriptionRef() {
        return descriptionRef;
    }

    /** Returns the named-schema reference, or {@code null} for an inline schema. */
    public String getRef() {
        return ref;
    }

    /** Returns true when this schema is a reference to a named schema. */
    public boolean isRef() {
        return ref != null;
    }

    /**
     * Whether this schema declares none of the validation keywords and no {@code media-types};
     * descriptions, examples, types and usage flags are not considered.
     *
     * @return {@code true} if there are no validation keywords
     */
    public boolean isReferenceOnly() {
        // Also ignores ref, descriptionRef and custom attributes. of() calls it only on schemas
        // whose ref is set.
        return mediaTypes.isEmpty()
                && format == null && title == null && externalDocs == null
                && minLength < 0 && maxLength < 0 && pattern == null && patternDialect == null
                && patternRef == null && minimum == null
                && maximum == null && exclusiveMinimum == null && exclusiveMaximum == null
                && multipleOf == null && minItems < 0 && maxItems < 0 && !uniqueItems
                && split == null && minProperties < 0 && maxProperties < 0 && enumValues.isEmpty()
                && constValue == null && defaultValue == null && contentEncoding == null
                && contentMediaType == null && contentSchema == null && properties.isEmpty()
                && patternProperties.isEmpty() && prefixItems.isEmpty() && items == null
                && oneOf.isEmpty() && anyOf.isEmpty() && allOf.isEmpty() && not == null
                && discriminator == null;
    }

    /**
     * Fails (otherwise returning the map unchanged) when a named component was declared without
     * its name, which shows up as a {@code null}-keyed entry.
     *
     * @param components the just-read named-components map
     * @param kind       the component kind for the message, such as {@code "header"}
     */
    public static <V> Map<String, V> requireNamed(Map<String, V> components, String kind)
            throws APISecConfigInitializationException {
        // A null map passes through unchanged; only a null key fails.
        if (components != null && components.containsKey(null)) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "A " + kind + " must declare a name");
        }
        return components;
    }

    /**
     * Ensures every component is named and that names are unique ignoring case. Names are
     * lowercased only for comparison; the map is returned unchanged.
     *
     * @param components the just-read named-components map
     * @param kind the component kind for the message, such as {@code "schema"}
     */
    public static <V> Map<String, V> requireDistinctNames(Map<String, V> components, String kind)
            throws APISecConfigInitializationException {
        // Runs requireNamed first, so no null name reaches StringUtil.toLowerCase.
        requireNamed(components, kind);
        Set<String> seen = new HashSet<String>();
        for (String name : components.keySet()) {
            // HashSet.add returns false for a lowercased name already seen. "Pet" followed by
            // "pet" fails on the second, and the message names "pet".
            if (!seen.add(StringUtil.toLowerCase(name))) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Duplicate " + kind + " name '" + name + "' (case-insensitive)");
            }
        }
        return components;
    }

    /** Returns the declared types; empty when the schema declares none. */
    public List<SchemaType> getTypes() {
        return types;
    }

    /** Returns the first declared type, or {@code null} when no type is declared. */
    public SchemaType getType() {
        // For a multi-type schema only the first listed type is returned, so types [a, b] give a.
        // Use getTypes or the has…Type checks to test the others.
        return types.isEmpty() ? null : types.get(0);
    }

    /** Returns whether the declared types include {@code string}. */
    public boolean hasStringType() {
        // The has…Type checks test membership anywhere in the list, unlike getType, which sees
        // only the first entry.
        return SchemaType.hasAnyOf(types, SchemaType.STRING);
    }

    /** Returns whether the declared types include {@code number} or {@code integer}. */
    public boolean hasNumericType() {
        return SchemaType.hasAnyOf(types, SchemaType.NUMBER, SchemaType.INTEGER);
    }

    /** Returns whether the declared types include {@code array}. */
    public boolean hasArrayType() {
        return SchemaType.hasAnyOf(types, SchemaType.ARRAY);
    }

    /** Returns whether the declared types include {@code object}. */
    public boolean hasObjectType() {
        return SchemaType.hasAnyOf(types, SchemaType.OBJECT);
    }

    /** Returns whether the schema is declared nullable. */
    public boolean isNullable() {
        return nullable;
    }

    /** Returns the format, or {@code null} when none was declared. */
    public String getFormat() {
        return format;
    }

    /** Returns the title, or {@code null} when none was declared. */
    public String getTitle() {
        return title;
    }

    public ExternalDocs getExternalDocs() {
        return externalDocs;
    }

    /**
     * Returns the declared minimum length, or {@code -1} when none was declared. A declared
     * {@code minLength="0"} intentionally returns {@code 0}.
     */
    public int getMinLength() {
        return minLength;
    }

    /** Returns the declared maximum length, or {@code -1} when none was declared. */
    public int getMaxLength() {
        return maxLength;
    }

    /** Returns the inline pattern, or {@code null} when none was declared. */
    public String getPattern() {
        return pattern;
    }

    /**
     * Returns the declared dialect of the inline pattern ({@code "java"}, or ECMA-262 otherwise),
     * or {@code null} when none was declared.
     */
    public String getPatternDialect() {
        return patternDialect;
    }

    /** Returns the shared regex name, or {@code null} when the pattern is inline. */
    public String getPatternRef() {
        return patternRef;
    }

    /** Returns {@code minimum} verbatim (lexical-precision), or {@code null}. */
    public String getMinimum() {
        return minimum;
    }

    /** Returns {@code maximum} verbatim, or {@code null}. */
    public String getMaximum() {
        return maximum;
    }

    /** Returns {@code exclusiveMinimum} verbatim, or {@code null}. */
    public String getExclusiveMinimum() {
        return exclusiveMinimum;
    }

    /** Returns {@code exclusiveMaximum} verbatim, or {@code null}. */
    public String getExclusiveMaximum() {
        return exclusiveMaximum;
    }

    /** Returns {@code multipleOf} verbatim, or {@code null}. */
    public String getMultipleOf() {
        return multipleOf;
    }

    /**
     * Returns the declared minimum array size, or {@code -1} when none was declared. A declared
     * {@code minItems="0"} intentionally returns {@code 0}.
     */
    public int getMinItems() {
        return minItems;
    }

    /** Returns the declared maximum array size, or {@code -1} when none was declared. */
    public int getMaxItems() {
        return maxItems;
    }

    /** Returns {@code true} if array items must be unique. */
    public boolean isUniqueItems() {
        return uniqueItems;
    }

    /**
     * Returns the character that turns a string into an array of the {@code items} schema's values
     * before validation, or {@code null} when not set. Only meaningful with {@code items} present.
     */
    public Character getSplit() {
        return split;
    }

    /**
     * Returns the declared minimum object size, or {@code -1} when none was declared. A declared
     * {@code minProperties="0"} intentionally returns {@code 0}.
     */
    public int getMinProperties() {
        return minProperties;
    }

    /** Returns the declared maximum object size, or {@code -1} when none was declared. */
    public int getMaxProperties() {
        return maxProperties;
    }

    /**
     * Returns the allowed instance values in declaration order; unmodifiable, empty when none
     * were declared.
     */
    public List<String> getEnumValues() {
        return enumValues;
    }

    /** Returns the exact const value, or {@code null}. */
    public String getConstValue() {
        return constValue;
    }

    /** Returns the default value, or {@code null}. */
    public String getDefaultValue() {
        return defaultValue;
    }

    /** Returns the content encoding keyword, or {@code null}. */
    public String getContentEncoding() {
        return contentEncoding;
    }

    /** Returns the content media type keyword, or {@code null}. */
    public String getContentMediaType() {
        return contentMediaType;
    }

    /** Returns the content schema, or {@code null}. */
    public Schema getContentSchema() {
        return contentSchema;
    }

    /** Returns the named property sub-schemas in declaration order, or an empty map; unmodifiable. */
    public Map<String, Schema> getProperties() {
        return properties;
    }

    /** Returns {@code patternProperties} in declaration order, or an empty map; unmodifiable. */
    public Map<PropertyNamePattern, Schema> getPatternProperties() {
        return patternProperties;
    }

    /** Returns indexed tuple sub-schemas in declaration order, or an empty list; unmodifiable. */
    public List<Schema> getPrefixItems() {
        return prefixItems;
    }

    /** Returns the applicator {@code items} schema, or {@code null}. */
    public Schema getItems() {
        return items;
    }

    /**
     * Returns the media-type-keyed schemas this schema wraps, or an empty map for an ordinary
     * schema; unmodifiable.
     */
    public Map<MediaType, Schema> getMediaTypes() {
        return mediaTypes;
    }

    /** Returns the {@code oneOf} alternative schemas, or an empty list; unmodifiable. */
    public List<Schema> getOneOf() {
        return oneOf;
    }

    /** Returns the {@code anyOf} alternative schemas, or an empty list; unmodifiable. */
    public List<Schema> getAnyOf() {
        return anyOf;
    }

    /** Returns the {@code allOf} intersection schemas, or an empty list; unmodifiable. */
    public List<Schema> getAllOf() {
        return allOf;
    }

    /** Returns the {@code not} schema, or {@code null} when no negation was declared. */
    public Schema getNot() {
        return not;
    }

    /** Returns the {@code discriminator}, or {@code null}. */
    public SchemaDiscriminator getDiscriminator() {
        return discriminator;
    }

    /** Returns copyable custom attributes; unmodifiable and never {@code null}. */
    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Returns one copyable custom attribute, or {@code null} when it is absent.
     */
    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    /** Returns the description, or {@code null} when none was declared. */
    public String getDescription() {
        return description;
    }

    /** Returns {@code true} when the value must be declared (not absent). */
    public boolean isMandatory() {
        return mandatory;
    }

    /** Returns the lexical example, or {@code null} when none was declared. */
    public String getExample() {
        return example;
    }

    /** Returns the complete named-example structures; unmodifiable. */
    public List<Example> getExamples() {
        return examples;
    }

    /** Returns an example reference, or {@code null} when none was declared. */
    public String getExampleRef() {
        return exampleRef;
    }

    /** Returns {@code true} when the value is deprecated. */
    public boolean isDeprecated() {
        return deprecated;
    }

    /** Returns {@code true} when this schema declares no usable example. */
    public boolean hasNoExample() {
        // All three forms must be absent; any one of them counts as an example.
        return example == null && examples.isEmpty() && exampleRef == null;
    }

    /**
     * Returns {@code true} when this schema is a media-type wrapper (declares {@code media-type}
     * schemas).
     */
    public boolean isMediaTypeWrapper() {
        // requireNoNestedMediaTypeWrapper calls this on every direct child to find nested
        // wrappers.
        return !mediaTypes.isEmpty();
    }

    /**
     * Returns every schema nested directly within this one (one level), across every sub-schema
     * container: the properties / pattern-properties / media-types maps, the {@code parts} of a
     * {@link MultipartSchema}, the {@code items} / {@code not} singletons, {@code content-schema}, the
     * {@code prefixItems}, and the oneOf/anyOf/allOf lists.
     */
    public Collection<Schema> getAllChildSchemas() {
        // Builds a fresh list on every call, so callers may change it. Duplicates stay when the
        // same Schema object sits in two containers, and absent singletons are skipped.
        List<Schema> childrens = new ArrayList<>();
        childrens.addAll(this.properties.values());
        childrens.addAll(this.patternProperties.values());
        childrens.addAll(this.mediaTypes.values());
        // Parts live only on the MultipartSchema subclass, so they are reached through a type
        // check. A part's content may be absent and is skipped by addIfPresent, while all of its
        // header schemas are added.
        if (this instanceof MultipartSchema) {
            for (Part part : ((MultipartSchema) this).getParts().values()) {
                addIfPresent(childrens, part.getContent());
                childrens.addAll(part.getHeaders().values());
            }
        }
        addIfPresent(childrens, this.items);
        addIfPresent(childrens, this.not);
        addIfPresent(childrens, this.contentSchema);
        childrens.addAll(this.prefixItems);
        childrens.addAll(this.oneOf);
        childrens.addAll(this.anyOf);
        childrens.addAll(this.allOf);
        return childrens;
    }

    private static void addIfPresent(List<Schema> childrens, Schema childSchema) {
        if (childSchema != null) {
            childrens.add(childSchema);
        }
    }

    /** Returns {@code true} when every field is at its default. */
    public boolean isEmpty() {
        // Tests fields against their defaults, including the usage flags, examples and custom
        // attributes that isReferenceOnly ignores.
        return ref == null && description == null && descriptionRef == null && !mandatory && !nullable
                && example == null && examples.isEmpty() && exampleRef == null && !deprecated
                && types.isEmpty() && format == null && title == null && externalDocs == null
                && minLength < 0 && maxLength < 0 && pattern == null && patternDialect == null && patternRef == null
                && minimum == null && maximum == null && exclusiveMinimum == null
                && exclusiveMaximum == null && multipleOf == null
                && minItems < 0 && maxItems < 0 && !uniqueItems && split == null
                && minProperties < 0 && maxProperties < 0
                && enumValues.isEmpty() && constValue == null && defaultValue == null
                && contentEncoding == null && contentMediaType == null && contentSchema == null
                && properties.isEmpty() && patternProperties.isEmpty() && prefixItems.isEmpty() && items == null
                && mediaTypes.isEmpty()
                && oneOf.isEmpty() && anyOf.isEmpty() && allOf.isEmpty() && not == null && discriminator == null
                && customAttributes.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps a Schema from ever equalling a
        // MultipartSchema, even when their fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Schema s = (Schema) o;
        // Nested schemas compare recursively through their own equals. Lists compare in order, but
        // maps compare by entries regardless of order, so two schemas whose properties were
        // declared in different orders are still equal.
        return Objects.equals(ref, s.ref) && Objects.equals(description, s.description)
                && Objects.equals(descriptionRef, s.descriptionRef)
                && mandatory == s.mandatory && Objects.equals(example, s.example)
                && Objects.equals(examples, s.examples)
                && Objects.equals(exampleRef, s.exampleRef)
                && deprecated == s.deprecated
                && Objects.equals(types, s.types)
                && nullable == s.nullable && Objects.equals(format, s.format)
                && Objects.equals(title, s.title) && Objects.equals(externalDocs, s.externalDocs)
                && minLength == s.minLength
                && maxLength == s.maxLength && Objects.equals(pattern, s.pattern)
                && Objects.equals(patternDialect, s.patternDialect)
                && Objects.equals(patternRef, s.patternRef) && Objects.equals(minimum, s.minimum)
                && Objects.equals(maximum, s.maximum)
                && Objects.equals(exclusiveMinimum, s.exclusiveMinimum)
                && Objects.equals(exclusiveMaximum, s.exclusiveMaximum)
                && Objects.equals(multipleOf, s.multipleOf) && minItems == s.minItems
                && maxItems == s.maxItems && uniqueItems == s.uniqueItems
                && Objects.equals(split, s.split)
                && minProperties == s.minProperties && maxProperties == s.maxProperties
                && Objects.equals(enumValues, s.enumValues) && Objects.equals(constValue, s.constValue)
                && Objects.equals(defaultValue, s.defaultValue)
                && Objects.equals(contentEncoding, s.contentEncoding)
                && Objects.equals(contentMediaType, s.contentMediaType)
                && Objects.equals(contentSchema, s.contentSchema)
                && Objects.equals(properties, s.properties)
                && Objects.equals(patternProperties, s.patternProperties)
                && Objects.equals(mediaTypes, s.mediaTypes)
                && Objects.equals(prefixItems, s.prefixItems)
                && Objects.equals(items, s.items)
                && Objects.equals(oneOf, s.oneOf) && Objects.equals(anyOf, s.anyOf)
                && Objects.equals(allOf, s.allOf) && Objects.equals(not, s.not)
                && Objects.equals(discriminator, s.discriminator)
                && Objects.equals(customAttributes, s.customAttributes);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal schemas hash alike. Nothing is
        // cached, so each call walks the whole nested tree again.
        return Objects.hash(ref, description, descriptionRef, mandatory, example, examples, exampleRef, deprecated, types, nullable,
                format, title, externalDocs, minLength, maxLength, pattern, patternDialect, patternRef,
                minimum, maximum, exclusiveMinimum, exclusiveMaximum,
                multipleOf, minItems, maxItems, uniqueItems, split, minProperties, maxProperties, enumValues,
                constValue, defaultValue, contentEncoding, contentMediaType, contentSchema, properties, patternProperties,
                mediaTypes, prefixItems, items, oneOf, anyOf, allOf, not, discriminator, customAttributes);
    }

    @Override
    public String toString() {
        // A reference with ref "Pet" prints as "schema-ref:Pet". An inline schema with no types
        // prints "schema[null]", because joinTypes returns null.
        return ref != null ? "schema-ref:" + ref : "schema[" + joinTypes(types) + "]";
    }

    /**
     * Builds this schema as an un-emitted {@link DataFormat} block under the {@code schema} element
     * name. Inverse of {@link Builder#builderFrom(Set, Set, Set, Set, ConfigData)}.
     *
     * @return the un-emitted {@code schema} {@code DataFormat}
     */
    public DataFormat<?> getData(FormatFactory formatter) {
        // Uses the top-level schema element name. Nested schemas are written through the
        // two-argument form under their container's element name.
        return getData(APISecurityConfigurationSchema.SCHEMA.getAttributeName(), formatter);
    }

    /**
     * Builds this schema as an un-emitted {@link DataFormat} block under an explicit
     * {@code elementName}.
     */
    public DataFormat<?> getData(String elementName, FormatFactory formatter) {
        // Usage attributes are written first, so references and inline schemas share them.
        DataFormat<?> data = formatter.newInstance(elementName);
        writeUsage(data, formatter);
        if (isRef()) {
            // A reference emits only ref and type besides its usage attributes.
            data.put(SchemaConfigSchema.REF.getAttributeName(), ref);
            data.put(SchemaConfigSchema.TYPE.getAttributeName(), joinTypes(types));
            // Returning here writes no keyword or nested block, so a reference read back through
            // of() passes its reference-only check.
            return data;
        }
        data.put(SchemaConfigSchema.TYPE.getAttributeName(), joinTypes(types));
        data.put(SchemaConfigSchema.FORMAT.getAttributeName(), format);
        data.put(SchemaConfigSchema.TITLE.getAttributeName(), title);
        // Size bounds go through putIfDeclared so the -1 sentinel is not written; text keywords
        // are passed even when null.
        putIfDeclared(data, SchemaConfigSchema.MIN_LENGTH.getAttributeName(), minLength);
        putIfDeclared(data, SchemaConfigSchema.MAX_LENGTH.getAttributeName(), maxLength);
        data.put(SchemaConfigSchema.PATTERN.getAttributeName(), pattern);
        data.put(SchemaConfigSchema.PATTERN_DIALECT.getAttributeName(), patternDialect);
        data.put(SchemaConfigSchema.PATTERN_REF.getAttributeName(), patternRef);
        data.put(SchemaConfigSchema.MINIMUM.getAttributeName(), minimum);
        data.put(SchemaConfigSchema.MAXIMUM.getAttributeName(), maximum);
        data.put(SchemaConfigSchema.EXCLUSIVE_MINIMUM.getAttributeName(), exclusiveMinimum);
        data.put(SchemaConfigSchema.EXCLUSIVE_MAXIMUM.getAttributeName(), exclusiveMaximum);
        data.put(SchemaConfigSchema.MULTIPLE_OF.getAttributeName(), multipleOf);
        putIfDeclared(data, SchemaConfigSchema.MIN_ITEMS.getAttributeName(), minItems);
        putIfDeclared(data, SchemaConfigSchema.MAX_ITEMS.getAttributeName(), maxItems);
        putIfTrue(data, SchemaConfigSchema.UNIQUE_ITEMS, uniqueItems);
        if (split != null) {
            // Written as a one-character string, which builderFrom reads back with charAt(0).
            data.put(SchemaConfigSchema.SPLIT.getAttributeName(), String.valueOf(split.charValue()));
        }
        putIfDeclared(data, SchemaConfigSchema.MIN_PROPERTIES.getAttributeName(), minProperties);
        putIfDeclared(data, SchemaConfigSchema.MAX_PROPERTIES.getAttributeName(), maxProperties);
        if (!enumValues.isEmpty()) {
            // Skipped when empty, so a schema without enum values writes no enum attribute.
            data.put(SchemaConfigSchema.ENUM.getAttributeName(), APIContractDataUtil.joinEnum(enumValues));
        }
        data.put(SchemaConfigSchema.CONST.getAttributeName(), constValue);
        data.put(SchemaConfigSchema.DEFAULT.getAttributeName(), defaultValue);
        data.put(SchemaConfigSchema.CONTENT_ENCODING.getAttributeName(), contentEncoding);
        data.put(SchemaConfigSchema.CONTENT_MEDIA_TYPE.getAttributeName(), contentMediaType);
        if (externalDocs != null) {
            data.putChildViaFormat(SchemaConfigSchema.EXTERNAL_DOCS.getAttributeName(), externalDocs.getData(formatter));
        }
        // Properties need the NAME attribute because the map key is not stored inside the property
        // schema itself.
        writeNamedSchemas(data, SchemaConfigSchema.PROPERTIES.getAttributeName(), SchemaConfigSchema.PROPERTY.getAttributeName(),
                properties, formatter);
        writePatternProperties(data, formatter);
        // Subclasses add their blocks here, after pattern-properties and before media-types; a
        // plain Schema adds nothing.
        writeExtra(data, formatter);
        writeMediaTypes(data, formatter);
        writeComposition(data, SchemaConfigSchema.PREFIX_ITEMS.getAttributeName(), prefixItems, formatter);
        if (items != null) {
            // A single nested schema is written with its own keyword as the element name. items,
            // not and content-schema follow this form, matching the names builderFrom reads.
            data.putChildViaFormat(SchemaConfigSchema.ITEMS.getAttributeName(), items.getData(SchemaConfigSchema.ITEMS.getAttributeName(), formatter));
        }
        writeComposition(data, SchemaConfigSchema.ONE_OF.getAttributeName(), oneOf, formatter);
        writeComposition(data, SchemaConfigSchema.ANY_OF.getAttributeName(), anyOf, formatter);
        writeComposition(data, SchemaConfigSchema.ALL_OF.getAttributeName(), allOf, formatter);
        if (not != null) {
            data.putChildViaFormat(SchemaConfigSchema.NOT.getAttributeName(), not.getData(SchemaConfigSchema.NOT.getAttributeName(), formatter));
        }
        if (discriminator != null) {
            data.putChildViaFormat(SchemaConfigSchema.DISCRIMINATOR.getAttributeName(), discriminator.getData(formatter));
        }
        if (contentSchema != null) {
            data.putChildViaFormat(SchemaConfigSchema.CONTENT_SCHEMA.getAttributeName(),
                    contentSchema.getData(SchemaConfigSchema.CONTENT_SCHEMA.getAttributeName(), formatter));
        }
        return data;
    }

    /** Writes the usage attributes shared by references and inline schemas. */
    private void writeUsage(DataFormat<?> data, FormatFactory formatter) {
        putIfTrue(data, SchemaConfigSchema.MANDATORY, mandatory);
        putIfTrue(data, SchemaConfigSchema.NULLABLE, nullable);
        putIfTrue(data, SchemaConfigSchema.DEPRECATED, deprecated);
        // The description goes through APIContractDataUtil rather than a plain attribute put, and
        // descriptionRef is written beside it.
        APIContractDataUtil.putDescription(data, description, formatter);
        data.put(SchemaConfigSchema.DESCRIPTION_REF.getAttributeName(), descriptionRef);
        writeExampleContract(data, formatter);
        // Custom attributes are written in the sorted name order of their TreeMap.
        CustomAttributeUtil.write(data, customAttributes);
    }

    /** Hook for subclasses to append extra child blocks; no-op otherwise. */
    void writeExtra(DataFormat<?> data, FormatFactory formatter) {
        // default: nothing extra
    }

    /**
     * Each entry writes its schema under pattern-property and adds the key's name pattern, dialect
     * and reference as attributes, mirroring readPatternProperties.
     */
    private void writePatternProperties(DataFormat<?> parent, FormatFactory formatter) {
        List<DataFormat> entries = new ArrayList<>(patternProperties.size());
        for (Map.Entry<PropertyNamePattern, Schema> entry : patternProperties.entrySet()) {
            DataFormat<?> blk = entry.getValue().getData(SchemaConfigSchema.PATTERN_PROPERTY.getAttributeName(), formatter);
            blk.put(SchemaConfigSchema.NAME_PATTERN.getAttributeName(), entry.getKey().getNamePattern());
            blk.put(SchemaConfigSchema.NAME_PATTERN_DIALECT.getAttributeName(), entry.getKey().getNamePatternDialect());
            blk.put(SchemaConfigSchema.NAME_PATTERN_REF.getAttributeName(), entry.getKey().getNamePatternRef());
            entries.add(blk);
        }
        APIContractDataUtil.putWrapper(parent, SchemaConfigSchema.PATTERN_PROPERTIES.getAttributeName(), SchemaConfigSchema.PATTERN_PROPERTY.getAttributeName(),
                entries, formatter);
    }

    /**
     * Each schema is written under media-type with its MIME string as NAME, the inverse of the
     * fromMimeValue lookup in readMediaTypes.
     */
    private void writeMediaTypes(DataFormat<?> parent, FormatFactory formatter) {
        List<DataFormat> entries = new ArrayList<>(mediaTypes.size());
        for (Map.Entry<MediaType, Schema> entry : mediaTypes.entrySet()) {
            DataFormat<?> blk = entry.getValue().getData(SchemaConfigSchema.MEDIA_TYPE.getAttributeName(), formatter);
            blk.put(SchemaConfigSchema.NAME.getAttributeName(), entry.getKey().mimeValue());
            entries.add(blk);
        }
        APIContractDataUtil.putWrapper(parent, SchemaConfigSchema.MEDIA_TYPES.getAttributeName(),
                SchemaConfigSchema.MEDIA_TYPE.getAttributeName(), entries, formatter);
    }

    /**
     * All three example forms are written; for a schema read by of(), at most one of them holds a
     * value.
     */
    private void writeExampleContract(DataFormat<?> data, FormatFactory formatter) {
        data.put(SchemaConfigSchema.EXAMPLE_REF.getAttributeName(), exampleRef);
        data.put(SchemaConfigSchema.EXAMPLE.getAttributeName(), example);
        List<DataFormat> entries = new ArrayList<DataFormat>(examples.size());
        for (Example namedExample : examples) {
            entries.add(namedExample.getData(formatter));
        }
        APIContractDataUtil.putWrapper(data, SchemaConfigSchema.EXAMPLES.getAttributeName(),
                SchemaConfigSchema.EXAMPLE_ENTRY.getAttributeName(), entries, formatter);
    }

    /**
     * Builder for {@link Schema}.
     */
    public static final class Builder {
        private String ref;
        private String descriptionRef;
        private String description;
        private boolean mandatory;
        private boolean nullable;
        private String example;
        /**
         * The collection fields are final and filled in place, so the adder methods append to them
         * and build() copies them.
         */
        private final List<Example> examples = new ArrayList<Example>();
        private String exampleRef;
        private boolean deprecated;
        private final List<SchemaType> types = new ArrayList<SchemaType>();
        private String format;
        private String title;
        private ExternalDocs externalDocs;
        /**
         * -1 marks an undeclared bound, the same sentinel that Schema tests with < 0.
         */
        private int minLength = -1;
        private int maxLength = -1;
        private String pattern;
        private String patternDialect;
        private String patternRef;
        private String minimum;
        private String maximum;
        private String exclusiveMinimum;
        private String exclusiveMaximum;
        private String multipleOf;
        private int minItems = -1;
        private int maxItems = -1;
        private boolean uniqueItems;
        private Character split;
        private int minProperties = -1;
        private int maxProperties = -1;
        /**
         * Starts as the shared empty list and is only ever replaced, never mutated, by
         * enumValues().
         */
        private List<String> enumValues = Collections.emptyList();
        private String constValue;
        private String defaultValue;
        private String contentEncoding;
        private String contentMediaType;
        private Schema contentSchema;
        private final Map<String, Schema> properties = new LinkedHashMap<String, Schema>();
        private final Map<PropertyNamePattern, Schema> patternProperties = new LinkedHashMap<PropertyNamePattern, Schema>();
        private final List<Schema> prefixItems = new ArrayList<Schema>();
        private Schema items;
        private final Map<MediaType, Schema> mediaTypes = new LinkedHashMap<>();
        private final List<Schema> oneOf = new ArrayList<Schema>();
        private final List<Schema> anyOf = new ArrayList<Schema>();
        private final List<Schema> allOf = new ArrayList<Schema>();
        private Schema not;
        private SchemaDiscriminator discriminator;
        /**
         * A TreeMap, so names are already sorted before build() copies them.
         */
        private final Map<String, String> customAttributes = new TreeMap<String, String>();

        /** Creates an empty builder (everything absent, size limits at the sentinel {@code -1}). */
        public Builder() {
        }

        /**
         * Creates a builder seeded from an existing schema.
         */
        public static Builder from(Schema schema) {
            // Copies every Schema field into a fresh builder. Container contents go into the
            // builder's own lists and maps, so adding to them leaves the source schema unchanged,
            // while nested schemas are shared. For a MultipartSchema the parts are not copied, and
            // build() returns a plain Schema.
            Builder b = new Builder();
            b.ref = schema.ref;
            b.descriptionRef = schema.descriptionRef;
            b.description = schema.description;
            b.mandatory = schema.mandatory;
            b.nullable = schema.nullable;
            b.example = schema.example;
            b.exampleRef = schema.exampleRef;
            b.deprecated = schema.deprecated;
            b.format = schema.format;
            b.title = schema.title;
            b.externalDocs = schema.externalDocs;
            b.minLength = schema.minLength;
            b.maxLength = schema.maxLength;
            b.pattern = schema.pattern;
            b.patternDialect = schema.patternDialect;
            b.patternRef = schema.patternRef;
            b.minimum = schema.minimum;
            b.maximum = schema.maximum;
            b.exclusiveMinimum = schema.exclusiveMinimum;
            b.exclusiveMaximum = schema.exclusiveMaximum;
            b.multipleOf = schema.multipleOf;
            b.minItems = schema.minItems;
            b.maxItems = schema.maxItems;
            b.uniqueItems = schema.uniqueItems;
            b.split = schema.split;
            b.minProperties = schema.minProperties;
            b.maxProperties = schema.maxProperties;
            // The source's unmodifiable list is taken as is. The builder never mutates it:
            // enumValues() replaces the field, and the constructor copies it.
            b.enumValues = schema.enumValues;
            b.constValue = schema.constValue;
            b.defaultValue = schema.defaultValue;
            b.contentEncoding = schema.contentEncoding;
            b.contentMediaType = schema.contentMediaType;
            b.contentSchema = schema.contentSchema;
            b.prefixItems.addAll(schema.prefixItems);
            b.items = schema.items;
            b.not = schema.not;
            b.discriminator = schema.discriminator;
            b.examples.addAll(schema.examples);
            b.properties.putAll(schema.properties);
            b.patternProperties.putAll(schema.patternProperties);
            b.mediaTypes.putAll(schema.mediaTypes);
            b.oneOf.addAll(schema.oneOf);
            b.anyOf.addAll(schema.anyOf);
            b.allOf.addAll(schema.allOf);
            b.types.addAll(schema.types);
            b.customAttributes.putAll(schema.customAttributes);
            return b;
        }

        /**
         * Reads each attribute in a fixed order onto a fresh builder. Every named reference is
         * checked against its declared set before it is stored. Every nested schema is read
         * through of(), so it passes all of of()'s rules before this builder is returned. Errors
         * therefore appear in reading order: an undeclared ref fails before any nested schema is
         * read.
         */
        static Builder builderFrom(Set<String> schemas, Set<String> descriptions, Set<String> examples, Set<String> regexes,
                               ConfigData c) throws Exception {
            Builder b = new Builder();
            String ref = c.get(SchemaConfigSchema.REF);
            // A ref must name a declared schema, and this check runs before anything else is read.
            APIContractReferenceUtil.requireDeclared(schemas, ref, APISecurityConfigurationSchema.SCHEMAS.getAttributeName());
            b.ref(ref);
            String descriptionRef = c.get(SchemaConfigSchema.DESCRIPTION_REF);
            APIContractReferenceUtil.requireDeclared(descriptions, descriptionRef, APISecurityConfigurationSchema.DESCRIPTIONS.getAttributeName());
            b.descriptionRef(descriptionRef);
            b.mandatory(c.get(SchemaConfigSchema.MANDATORY));
            b.deprecated(c.get(SchemaConfigSchema.DEPRECATED));
            b.description(c.get(SchemaConfigSchema.DESCRIPTION));
            // The example forms are read and checked together, because their rule spans three
            // attributes.
            readExampleContract(examples, c, b);
            b.types(c.get(SchemaConfigSchema.TYPE));
            b.nullable(c.get(SchemaConfigSchema.NULLABLE));
            b.format(c.get(SchemaConfigSchema.FORMAT));
            b.title(c.get(SchemaConfigSchema.TITLE));
            b.minLength(c.get(SchemaConfigSchema.MIN_LENGTH));
            b.maxLength(c.get(SchemaConfigSchema.MAX_LENGTH));
            b.pattern(c.get(SchemaConfigSchema.PATTERN));
            b.patternDialect(c.get(SchemaConfigSchema.PATTERN_DIALECT));
            // patternRef names a shared regex and must be declared in regexes; an inline pattern
            // needs no such check.
            String patternRef = c.get(SchemaConfigSchema.PATTERN_REF);
            APIContractReferenceUtil.requireDeclared(regexes, patternRef, APISecurityConfigurationSchema.REGEXES.getAttributeName());
            b.patternRef(patternRef);
            b.minimum(c.get(SchemaConfigSchema.MINIMUM));
            b.maximum(c.get(SchemaConfigSchema.MAXIMUM));
            b.exclusiveMinimum(c.get(SchemaConfigSchema.EXCLUSIVE_MINIMUM));
            b.exclusiveMaximum(c.get(SchemaConfigSchema.EXCLUSIVE_MAXIMUM));
            b.multipleOf(c.get(SchemaConfigSchema.MULTIPLE_OF));
            b.minItems(c.get(SchemaConfigSchema.MIN_ITEMS));
            b.maxItems(c.get(SchemaConfigSchema.MAX_ITEMS));
            b.uniqueItems(c.get(SchemaConfigSchema.UNIQUE_ITEMS));
            String split = c.get(SchemaConfigSchema.SPLIT);
            // Only the first character is kept, so split="," stores ','.
            b.split(split == null ? null : Character.valueOf(split.charAt(0)));
            b.minProperties(c.get(SchemaConfigSchema.MIN_PROPERTIES));
            b.maxProperties(c.get(SchemaConfigSchema.MAX_PROPERTIES));
            b.enumValues(c.get(SchemaConfigSchema.ENUM));
            b.constValue(c.get(SchemaConfigSchema.CONST));
            b.defaultValue(c.get(SchemaConfigSchema.DEFAULT));
            b.contentEncoding(c.get(SchemaConfigSchema.CONTENT_ENCODING));
            b.contentMediaType(c.get(SchemaConfigSchema.CONTENT_MEDIA_TYPE));
            b.externalDocs(c.get(SchemaConfigSchema.EXTERNAL_DOCS, ExternalDocs::new, null));
            // The discriminator is given the declared schema names.
            b.discriminator(c.get(SchemaConfigSchema.DISCRIMINATOR, d -> new SchemaDiscriminator(schemas, d), null));
            // Prefix items are appended through prefixItem in document order, so each schema's
            // index matches its position in the document.
            readComposition(schemas, descriptions, examples, regexes, c.get(SchemaConfigSchema.PREFIX_ITEMS, h -> h), b::prefixItem);
            // items, not and content-schema are each read as one nested schema through of(), with
            // the same declared-name sets.
            b.items(c.get(SchemaConfigSchema.ITEMS, d -> of(schemas, descriptions, examples, regexes, d), null));
            b.not(c.get(SchemaConfigSchema.NOT, d -> of(schemas, descriptions, examples, regexes, d), null));
            b.contentSchema(c.get(SchemaConfigSchema.CONTENT_SCHEMA, d -> of(schemas, descriptions, examples, regexes, d), null));
            // requireNamed rejects a property written without a name before the map is merged into
            // the builder.
            b.properties(requireNamed(c.get(SchemaConfigSchema.PROPERTIES, h -> h)
                            .get(SchemaConfigSchema.PROPERTY, (name, prop) ->
                                    of(schemas, descriptions, examples, regexes, prop)),
                    SchemaConfigSchema.PROPERTY.getAttributeName()));
            // pattern-properties and media-types write straight into the builder, so they receive
            // the builder itself instead of returning a value.
            readPatternProperties(schemas, descriptions, examples, regexes, c, b);
            readMediaTypes(schemas, descriptions, examples, regexes, c, b);
            readComposition(schemas, descriptions, examples, regexes, c.get(SchemaConfigSchema.ONE_OF, h -> h), b::oneOf);
            readComposition(schemas, descriptions, examples, regexes, c.get(SchemaConfigSchema.ANY_OF, h -> h), b::anyOf);
            readComposition(schemas, descriptions, examples, regexes, c.get(SchemaConfigSchema.ALL_OF, h -> h), b::allOf);
            // Custom attributes are read last.
            b.customAttributes(CustomAttributeUtil.read(c));
            return b;
        }

        /** Sets the reference name (makes the schema a bare reference), or clears it when {@code null}. */
        public Builder ref(String ref) {
            this.ref = ref;
            return this;
        }

        public Builder descriptionRef(String descriptionRef) {
            this.descriptionRef = descriptionRef;
            return this;
        }

        /** Sets the description, or clears it when {@code null}. */
        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /** Sets whether the value must be declared. */
        public Builder mandatory(boolean mandatory) {
            this.mandatory = mandatory;
            return this;
        }

        /** Sets the verbatim example, or clears it when {@code null}. */
        public Builder example(String example) {
            this.example = example;
            return this;
        }

        /** Adds one complete example; a {@code null} is ignored. */
        public Builder example(Example example) {
            if (example != null) {
                this.examples.add(example);
            }
            return this;
        }

        /** Adds complete examples; a {@code null} list is ignored. */
        public Builder examples(List<Example> examples) {
            if (examples != null) {
                this.examples.addAll(examples);
            }
            return this;
        }

        /** Sets the example reference, or clears it when {@code null}. */
        public Builder exampleRef(String exampleRef) {
            this.exampleRef = exampleRef;
            return this;
        }

        /** Sets whether the value is deprecated. */
        public Builder deprecated(boolean deprecated) {
            this.deprecated = deprecated;
            return this;
        }

        /** Sets a single validation type, or clears the type list when {@code null}. */
        public Builder type(SchemaType type) {
            // Clears first, so a single type replaces any list set earlier, and null leaves the
            // list empty.
            this.types.clear();
            if (type != null) {
                this.types.add(type);
            }
            return this;
        }

        /** Returns an immutable view of the declared validation types. */
        public List<SchemaType> getTypes() {
            // A live read-only view, so later type or types calls show through it.
            return Collections.unmodifiableList(types);
        }

        /** Sets the list of allowed types, or clears the list when {@code null}. */
        public Builder types(Collection<SchemaType> types) {
            // Copies the elements, so later changes to the passed collection do not reach the
            // builder.
            this.types.clear();
            if (types != null) {
                this.types.addAll(types);
            }
            return this;
        }

        /** Sets nullability, independently of the declared types. */
        public Builder nullable(boolean nullable) {
            this.nullable = nullable;
            return this;
        }

        /** Sets the format, or clears it when {@code null}. */
        public Builder format(String format) {
            this.format = format;
            return this;
        }

        /** Sets the title, or clears it when {@code null}. */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder externalDocs(ExternalDocs externalDocs) {
            this.externalDocs = externalDocs;
            return this;
        }

        /** Sets the minimum length; any negative value means none. */
        public Builder minLength(int minLength) {
            this.minLength = minLength;
            return this;
        }

        /** Sets the maximum length; any negative value means none. */
        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /** Sets the inline pattern, or clears it when {@code null}. Pair with {@link #patternDialect}. */
        public Builder patternDialect(String patternDialect) {
            // Only "java" skips the ECMA-262 check in of(); with any other value, null included,
            // the pattern is validated as ECMA-262.
            this.patternDialect = patternDialect;
            return this;
        }

        /** Sets the inline pattern, or clears it when {@code null}. */
        public Builder pattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        /** Sets the shared regex name, or clears it when {@code null}. */
        public Builder patternRef(String patternRef) {
            this.patternRef = patternRef;
            return this;
        }

        /** Sets {@code minimum} verbatim, or clears it when {@code null}. */
        public Builder minimum(String minimum) {
            this.minimum = minimum;
            return this;
        }

        /** Sets {@code maximum} verbatim, or clears it when {@code null}. */
        public Builder maximum(String maximum) {
            this.maximum = maximum;
            return this;
        }

        /** Sets {@code exclusiveMinimum} verbatim, or clears it when {@code null}. */
        public Builder exclusiveMinimum(String exclusiveMinimum) {
            this.exclusiveMinimum = exclusiveMinimum;
            return this;
        }

        /** Sets {@code exclusiveMaximum} verbatim, or clears it when {@code null}. */
        public Builder exclusiveMaximum(String exclusiveMaximum) {
            this.exclusiveMaximum = exclusiveMaximum;
            return this;
        }

        /** Sets {@code multipleOf} verbatim, or clears it when {@code null}. */
        public Builder multipleOf(String multipleOf) {
            this.multipleOf = multipleOf;
            return this;
        }

        /** Sets the minimum array size; any negative value means none. */
        public Builder minItems(int minItems) {
            this.minItems = minItems;
            return this;
        }

        /** Sets the maximum array size; any negative value means none. */
        public Builder maxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        /** Sets the {@code uniqueItems} flag. */
        public Builder uniqueItems(boolean uniqueItems) {
            this.uniqueItems = uniqueItems;
            return this;
        }

        /** Sets the split character (string -&gt; array of the items schema), or clears it when {@code null}. */
        public Builder split(Character split) {
            this.split = split;
            return this;
        }

        /** Sets the minimum object size; any negative value means none. */
        public Builder minProperties(int minProperties) {
            this.minProperties = minProperties;
            return this;
        }

        /** Sets the maximum object size; any negative value means none. */
        public Builder maxProperties(int maxProperties) {
            this.maxProperties = maxProperties;
            return this;
        }

        /** Sets the allowed enum values, or clears them when {@code null}. */
        public Builder enumValues(Collection<String> values) {
            // Copies the values, so a later change to the caller's collection cannot reach the
            // built schema.
            this.enumValues = values == null ? Collections.emptyList() : new ArrayList<String>(values);
            return this;
        }

        public Builder constValue(String constValue) {
            this.constValue = constValue;
            return this;
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder contentEncoding(String contentEncoding) {
            this.contentEncoding = contentEncoding;
            return this;
        }

        public Builder contentMediaType(String contentMediaType) {
            this.contentMediaType = contentMediaType;
            return this;
        }

        public Builder contentSchema(Schema contentSchema) {
            this.contentSchema = contentSchema;
            return this;
        }

        /** Adds one named property sub-schema. */
        public Builder property(String name, Schema propertySchema) {
            // A name already present is replaced and keeps its original position in the
            // LinkedHashMap.
            this.properties.put(name, propertySchema);
            return this;
        }

        /** Adds named properties; a {@code null} map is ignored. */
        public Builder properties(Map<String, Schema> properties) {
            if (properties != null) {
                this.properties.putAll(properties);
            }
            return this;
        }

        /** Adds one pattern-property. */
        public Builder patternProperty(PropertyNamePattern key, Schema propertySchema) {
            // A repeated key replaces the earlier entry here; readPatternProperties detects
            // repeats itself and does not call this.
            this.patternProperties.put(key, propertySchema);
            return this;
        }

        /** Adds pattern-properties; a {@code null} map is ignored. */
        public Builder patternProperties(Map<PropertyNamePattern, Schema> patternProperties) {
            if (patternProperties != null) {
                this.patternProperties.putAll(patternProperties);
            }
            return this;
        }

        /** Adds one indexed prefix item. */
        public Builder prefixItem(Schema prefixItem) {
            this.prefixItems.add(prefixItem);
            return this;
        }

        /** Adds indexed prefix items; a {@code null} list is ignored. */
        public Builder prefixItems(List<Schema> prefixItems) {
            if (prefixItems != null) {
                this.prefixItems.addAll(prefixItems);
            }
            return this;
        }

        /** Sets the applicator {@code items} schema, or clears it when {@code null}. */
        public Builder items(Schema items) {
            this.items = items;
            return this;
        }

        /** Adds one media-type-keyed schema, making the schema a wrapper; a null key or value is ignored. */
        public Builder mediaType(MediaType mediaType, Schema mediaTypeSchema) {
            // A null media type or schema is dropped, so a call with either argument null leaves
            // the schema an ordinary one.
            if (mediaType != null && mediaTypeSchema != null) {
                mediaTypes.put(mediaType, mediaTypeSchema);
            }
            return this;
        }

        /** Adds media-type-keyed schemas; a {@code null} map is ignored. */
        public Builder mediaTypes(Map<MediaType, Schema> mediaTypes) {
            if (mediaTypes != null) {
                this.mediaTypes.putAll(mediaTypes);
            }
            return this;
        }

        /** Adds one {@code oneOf} alternative. */
        public Builder oneOf(Schema schema) {
            this.oneOf.add(schema);
            return this;
        }

        /** Adds one {@code anyOf} alternative. */
        public Builder anyOf(Schema schema) {
            this.anyOf.add(schema);
            return this;
        }

        /** Adds one {@code allOf} intersection schema. */
        public Builder allOf(Schema schema) {
            this.allOf.add(schema);
            return this;
        }

        /** Sets the {@code not} schema, or clears it when {@code null}. */
        public Builder not(Schema schema) {
            this.not = schema;
            return this;
        }

        public Builder discriminator(SchemaDiscriminator discriminator) {
            this.discriminator = discriminator;
            return this;
        }

        /** Adds one copyable custom attribute. */
        public Builder customAttribute(String name, String value) {
            // A repeated name replaces the previous value.
            customAttributes.put(name, value);
            return this;
        }

        /** Adds copyable custom attributes; a {@code null} map is ignored. */
        public Builder customAttributes(Map<String, String> customAttributes) {
            if (customAttributes != null) {
                this.customAttributes.putAll(customAttributes);
            }
            return this;
        }

        /** Builds the immutable {@link Schema}; immediate containers are defensively copied. */
        public Schema build() {
            // The builder stays usable. Calling build() again after more changes yields a second,
            // independent schema.
            return new Schema(this);
        }
    }
}
