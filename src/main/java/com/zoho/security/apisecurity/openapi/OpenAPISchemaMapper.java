/*
 * Turns catalog schema nodes into OpenAPI 3.1 schema objects, recursing through properties,
 * pattern properties, array items, composition members, not and contentSchema. A $ref node becomes
 * a pointer into components/schemas. Every catalog name on its reference chain, and every
 * discriminator mapping target, is added to one insertion-ordered set that mapComponents later
 * reads to decide which components to emit. Property subschemas also get a deprecation flag and
 * examples through the example mapper, which needs the property's resolved type. Emitting a
 * component can add more names to that set, so the set is only complete once every document node
 * and every emitted component has been mapped.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.PropertyNamePattern;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.SchemaDiscriminator;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;
import com.zoho.security.apisecurity.util.EcmaRegexTranslator;
import com.zoho.security.util.StringUtil;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.SpecVersion;
import io.swagger.v3.oas.models.media.Discriminator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps catalog {@code Schema} nodes to OpenAPI schema objects, resolving {@code $ref}s through
 * the {@link ConfigurationResolver} and recording every catalog schema a document references along the way.
 *
 * <p>Referenced examples are tracked by the delegated {@link OpenAPIExampleMapper}.</p>
 */
final class OpenAPISchemaMapper {

    /**
     * Receives the warnings for patterns that have no ECMA form and for discriminators that are
     * dropped.
     */
    private static final Logger LOGGER = Logger.getLogger(OpenAPISchemaMapper.class.getName());

    private final ConfigurationResolver resolver;
    private final OpenAPIExampleMapper exampleMapper;
    /**
     * Insertion order is kept, so components are emitted in the order they were first referenced.
     */
    private final Set<String> referencedSchemas = new LinkedHashSet<>();

    OpenAPISchemaMapper(ConfigurationResolver resolver, OpenAPIExampleMapper exampleMapper) {
        this.resolver = resolver;
        this.exampleMapper = exampleMapper;
    }

    // ===== Resolver shorthands =====

    /** Whether the catalog marks the schema mandatory; an absent schema is not mandatory. */
    boolean isMandatory(Schema schema) {
        return schema != null && resolver.isMandatory(schema);
    }

    /** A schema's description, or {@code null} when there is no schema to describe. */
    String description(Schema schema) {
        return schema == null ? null : resolver.description(schema);
    }

    /**
     * The description of the declared node wins; the resolved target's description is the fallback.
     */
    String description(Schema declared, Schema resolved) {
        // Example: if the declared node has no description and the resolved target has "An
        // address", then "An address" is returned. A null declared node also falls through to the
        // resolved one.
        String site = description(declared);
        return site != null ? site : description(resolved);
    }

    /**
     * The inline description wins; otherwise the description reference is resolved.
     */
    String description(String inline, String descriptionRef) {
        // Only null triggers the lookup, so an empty inline string still wins over the reference.
        return inline != null ? inline : resolver.resolveDescription(descriptionRef);
    }

    /** The catalog schemas that some mapped node references, to become {@code #/components/schemas} entries. */
    Set<String> getReferencedSchemas() {
        // The live field is returned rather than a copy, so names added later, including those
        // added while mapComponents emits schemas, are visible to whoever holds it.
        return referencedSchemas;
    }

    // ===== Referenced-set bookkeeping and reference resolution =====

    private ConfigurationResolver.Reference resolveAndTrackReferences(Schema schema) {
        ConfigurationResolver.Reference reference = resolver.reference(schema);
        // Every name on the chain is recorded, so each component that a $ref along the way points
        // at is emitted, not just the final target.
        referencedSchemas.addAll(reference.getChain());
        return reference;
    }

    /**
     * Resolves a node to the schema it ultimately denotes, recording the catalog schemas along the
     * reference chain as document-referenced.
     */
    Schema resolveTargetAndTrackReferences(Schema schema) {
        return resolveAndTrackReferences(schema).getTarget();
    }

    /**
     * Marks every catalog schema and example as referenced.
     */
    void referenceAll(APISecurityConfiguration target) {
        // Both sides are sets, so names already recorded are not duplicated.
        referencedSchemas.addAll(target.getSchemas().keySet());
        exampleMapper.referenceAll(target.getExamples().keySet());
    }

    /**
     * A new OpenAPI schema stamped for specification version 3.1.
     */
    static io.swagger.v3.oas.models.media.Schema<Object> newSchema() {
        io.swagger.v3.oas.models.media.Schema<Object> schema = new io.swagger.v3.oas.models.media.Schema<Object>();
        // Every node built here is stamped V31, which matches the 3.1 keywords used below: a type
        // list, const and prefixItems.
        schema.setSpecVersion(SpecVersion.V31);
        return schema;
    }

    // ===== Schema mapping =====

    private io.swagger.v3.oas.models.media.Schema<Object> mapSchema(Schema schema) throws OpenAPIMappingException {
        // Only property and pattern-property subschemas come through here. Items, prefix items,
        // composition members, not and contentSchema go straight to map and get neither the
        // deprecated flag nor examples.
        io.swagger.v3.oas.models.media.Schema<Object> mappedSchema = map(schema);
        if (schema.isDeprecated()) {
            mappedSchema.setDeprecated(true);
        }
        // getType resolves the node and records its chain again; the set ignores the repeat.
        exampleMapper.map(mappedSchema, schema, getType(schema));
        return mappedSchema;
    }

    // ===== Pattern mapping =====

    /**
     * Maps a catalog regex. The catalog stores Java {@code Pattern}s, but OpenAPI defines {@code pattern}
     * in terms of ECMA-262, so the ECMA translation is published when it succeeds. A pattern that has no
     * ECMA form is published as-is and marked as a Java regex, rather than dropped from the document.
     */
    private void mapPattern(io.swagger.v3.oas.models.media.Schema<Object> mapped, Schema schema) {
        String declared = resolver.pattern(schema);
        if (declared == null) {
            return;
        }
        EcmaRegexTranslator.Result ecma = resolver.ecmaPattern(schema);
        // A missing translation result is handled like an unsupported one, and the log then shows
        // null for the offending construct.
        if (ecma != null && ecma.isSupported()) {
            mapped.setPattern(ecma.getPattern());
            return;
        }
        LOGGER.log(Level.WARNING,
                "OpenAPI export: pattern ''{0}'' uses {1}, which has no ECMA-262 form; it is emitted as a Java regex marked with {2}",
                new Object[]{declared, ecma == null ? null : ecma.getUnsupported(), "x-patternDialect"});
        mapped.setPattern(declared);
        // The extension tells consumers that the pattern must be evaluated with Java regex
        // semantics.
        mapped.addExtension("x-patternDialect", "java");
    }

    /**
     * Maps a schema's patternProperties. An entry whose key has no pattern is skipped. A key pattern
     * without an ECMA form is kept as a Java regex and its subschema is marked accordingly.
     */
    private void mapPatternProperties(io.swagger.v3.oas.models.media.Schema<Object> mapped, Schema schema)
            throws OpenAPIMappingException {
        for (Map.Entry<PropertyNamePattern, Schema> entry : schema.getPatternProperties().entrySet()) {
            String keyPattern = resolver.namePattern(entry.getKey());
            if (keyPattern == null) {
                // Skipping happens before the subschema is mapped, so references inside a skipped
                // entry are not recorded either.
                continue;
            }
            io.swagger.v3.oas.models.media.Schema<Object> mappedSchema = mapSchema(entry.getValue());
            EcmaRegexTranslator.Result ecma = resolver.ecmaNamePattern(entry.getKey());
            if (ecma != null && ecma.isSupported()) {
                keyPattern = ecma.getPattern();
            } else {
                LOGGER.log(Level.WARNING,
                        "OpenAPI export: patternProperties key ''{0}'' uses {1}, which has no ECMA-262 form; it is emitted as a Java regex marked with {2}",
                        new Object[]{keyPattern, ecma == null ? null : ecma.getUnsupported(), "x-namePatternDialect"});
                // A map key cannot carry an extension, so the Java-dialect marker goes on the
                // subschema that the key maps to.
                mappedSchema.addExtension("x-namePatternDialect", "java");
            }
            mapped.addPatternProperty(keyPattern, mappedSchema);
        }
    }

    /**
     * Sets {@code type} to exactly one value.
     */
    static void setSingleType(io.swagger.v3.oas.models.media.Schema<Object> schema, String type) {
        Set<String> types = new LinkedHashSet<String>();
        types.add(type);
        // Using a fresh set replaces any types already on the schema with just this one.
        schema.setTypes(types);
    }

    /**
     * Builds an external documentation object from a URL and an optional description.
     */
    static ExternalDocumentation externalDocs(String url, String description) {
        ExternalDocumentation docs = new ExternalDocumentation();
        docs.setUrl(url);
        // The URL is set as given, and the description only when present.
        StringUtil.setIfPresent(docs::setDescription, description);
        return docs;
    }

    /** Emits a schema's discriminator, mapping each alternative's schema name to its {@code components} ref. */
    void mapDiscriminator(io.swagger.v3.oas.models.media.Schema<Object> target, Schema schema) {
        SchemaDiscriminator discriminator = schema.getDiscriminator();
        if (discriminator == null) {
            return;
        }
        // A discriminator with no alternatives and a property it does not declare cannot act on
        // anything, so it is omitted.
        boolean composed = !schema.getOneOf().isEmpty()
                || !schema.getAnyOf().isEmpty()
                || !schema.getAllOf().isEmpty();
        // Example: a discriminator on kind, with no oneOf, anyOf or allOf and properties {name},
        // is logged and dropped. Adding a kind property or a single oneOf member keeps it.
        if (!composed && !schema.getProperties().containsKey(discriminator.getPropertyName())) {
            LOGGER.log(Level.WARNING,
                    "OpenAPI export: a discriminator on ''{0}'' offers no alternatives and declares no property of that name, so nothing can act on it and it is omitted",
                    discriminator.getPropertyName());
            return;
        }
        Discriminator discriminatorObject = new Discriminator();
        discriminatorObject.setPropertyName(discriminator.getPropertyName());
        for (Map.Entry<String, String> entry : discriminator.getMapping().entrySet()) {
            // Mapping targets are recorded so their components are emitted even when nothing else
            // in the document points at them.
            referencedSchemas.add(entry.getValue());
            // Example: the entry dog to Dog becomes dog to #/components/schemas/Dog. The value is
            // used verbatim as the component name.
            discriminatorObject.mapping(entry.getKey(), "#/components/schemas/" + entry.getValue());
        }
        target.setDiscriminator(discriminatorObject);
    }

    // ===== Shared building blocks =====

    /**
     * Sets the target's {@code type} from the catalog's declared types, adding {@code null} as a member
     * when the schema is nullable.
     */
    private static void setSchemaType(io.swagger.v3.oas.models.media.Schema<Object> mapped, Schema schema) {
        List<SchemaType> declared = schema.getTypes();
        // Example: no declared types and not nullable leaves type unset. No types but nullable
        // gives exactly [null]. [string] plus nullable gives [string, null].
        if (declared.isEmpty() && !schema.isNullable()) {
            return;
        }
        Set<String> values = new LinkedHashSet<String>();
        for (SchemaType type : declared) {
            values.add(type.value());
        }
        if (schema.isNullable()) {
            // Because a set is used, null appears once even if the catalog already lists it as a
            // type.
            values.add(SchemaType.NULL.value());
        }
        mapped.setTypes(values);
    }

    /**
     * Maps one node without adding deprecation or examples. A null node yields an empty 3.1 schema
     * instead of null, so callers can always attach the result. Properties recurse through
     * mapSchema, and every other nested member recurses through map.
     */
    io.swagger.v3.oas.models.media.Schema<Object> map(Schema schema) throws OpenAPIMappingException {
        io.swagger.v3.oas.models.media.Schema<Object> mapped = newSchema();
        if (schema == null) {
            return mapped;
        }
        // The description is set before the reference branch, so a $ref node keeps its own
        // description beside the pointer.
        StringUtil.setIfPresent(mapped::setDescription, resolver.description(schema));
        if (schema.isRef()) {
            // A reference becomes a $ref to the named component; the reference chain is tracked so the
            // components get emitted.
            String ref = "#/components/schemas/" + resolveAndTrackReferences(schema).getName();
            // A nullable reference becomes anyOf the target and null, since 3.1 applies keywords
            // beside a $ref together with it. A non-nullable reference keeps its type list beside
            // the pointer. No other keyword is emitted for a reference node.
            if (schema.isNullable()) {
                io.swagger.v3.oas.models.media.Schema<Object> target = newSchema();
                target.set$ref(ref);
                io.swagger.v3.oas.models.media.Schema<Object> nullSchema = newSchema();
                setSingleType(nullSchema, SchemaType.NULL.value());
                mapped.addAnyOfItem(target);
                mapped.addAnyOfItem(nullSchema);
            } else {
                mapped.set$ref(ref);
                setSchemaType(mapped, schema);
            }
            return mapped;
        }
        setSchemaType(mapped, schema);
        StringUtil.setIfPresent(mapped::setFormat, schema.getFormat());
        StringUtil.setIfPresent(mapped::setTitle, schema.getTitle());
        if (schema.hasStringType()) {
            // A negative length means unset. Zero is a real bound and is emitted.
            if (schema.getMinLength() >= 0) {
                mapped.setMinLength(schema.getMinLength());
            }
            if (schema.getMaxLength() >= 0) {
                mapped.setMaxLength(schema.getMaxLength());
            }
            mapPattern(mapped, schema);
            StringUtil.setIfPresent(mapped::setContentEncoding, schema.getContentEncoding());
            StringUtil.setIfPresent(mapped::setContentMediaType, schema.getContentMediaType());
            if (schema.getContentSchema() != null) {
                // contentSchema goes through map, so it gets no examples or deprecated flag.
                mapped.setContentSchema(map(schema.getContentSchema()));
            }
        }
        if (schema.hasNumericType()) {
            // These five are written without a presence check, so whatever the resolver returns is
            // stored as is.
            mapped.setMinimum(resolver.minimum(schema));
            mapped.setMaximum(resolver.maximum(schema));
            mapped.setExclusiveMinimumValue(resolver.exclusiveMinimum(schema));
            mapped.setExclusiveMaximumValue(resolver.exclusiveMaximum(schema));
            mapped.setMultipleOf(resolver.multipleOf(schema));
        }
        if (schema.hasArrayType()) {
            // As with lengths, a negative count means unset.
            if (schema.getMinItems() >= 0) {
                mapped.setMinItems(schema.getMinItems());
            }
            if (schema.getMaxItems() >= 0) {
                mapped.setMaxItems(schema.getMaxItems());
            }
            // uniqueItems is written only when true; false stays absent.
            if (schema.isUniqueItems()) {
                mapped.setUniqueItems(true);
            }
        }
        if (schema.hasObjectType()) {
            if (schema.getMinProperties() >= 0) {
                mapped.setMinProperties(schema.getMinProperties());
            }
            if (schema.getMaxProperties() >= 0) {
                mapped.setMaxProperties(schema.getMaxProperties());
            }
        }
        // enum, const and default values come typed from the resolver.
        List<Object> enumValues = resolver.typedEnumValues(schema);
        // An empty list emits no enum.
        if (!enumValues.isEmpty()) {
            mapped.setEnum(enumValues);
        }
        Object constValue = resolver.typedConstValue(schema);
        // A null value from the resolver is treated as absent for both const and default.
        if (constValue != null) {
            mapped.setConst(constValue);
        }
        Object defaultValue = resolver.typedDefaultValue(schema);
        if (defaultValue != null) {
            mapped.setDefault(defaultValue);
        }
        if (schema.getExternalDocs() != null) {
            mapped.setExternalDocs(externalDocs(schema.getExternalDocs().getUrl(), schema.getExternalDocs().getDescription()));
        }
        if (schema.hasObjectType()) {
            for (Map.Entry<String, Schema> entry : schema.getProperties().entrySet()) {
                // A property is listed in required when its own declared node is mandatory,
                // whatever its target says. Example: properties id (mandatory) and note produce
                // required [id].
                mapped.addProperty(entry.getKey(), mapSchema(entry.getValue()));
                if (resolver.isMandatory(entry.getValue())) {
                    mapped.addRequiredItem(entry.getKey());
                }
            }
            mapPatternProperties(mapped, schema);
        }
        if (schema.hasArrayType()) {
            for (Schema member : schema.getPrefixItems()) {
                // Prefix items keep their declared order and are added before items.
                mapped.addPrefixItem(map(member));
            }
            if (schema.getItems() != null) {
                mapped.setItems(map(schema.getItems()));
            }
        }
        // Composition members are mapped on every node, whatever its declared type.
        for (Schema member : schema.getOneOf()) {
            mapped.addOneOfItem(map(member));
        }
        for (Schema member : schema.getAnyOf()) {
            mapped.addAnyOfItem(map(member));
        }
        for (Schema member : schema.getAllOf()) {
            mapped.addAllOfItem(map(member));
        }
        if (schema.getNot() != null) {
            mapped.setNot(map(schema.getNot()));
        }
        // The discriminator is added last, and its mapping targets join the referenced set.
        mapDiscriminator(mapped, schema);
        return mapped;
    }

    /**
     * The type of the schema the node resolves to, or {@code null} when it has none. The reference chain
     * is recorded as document-referenced.
     */
    String getType(Schema schema) {
        // Example: a property that refers to Address, whose target has type object, yields
        // "object". A node with no resolved target or no type yields null.
        Schema resolved = resolveTargetAndTrackReferences(schema);
        if (resolved != null && resolved.getType() != null) {
            return resolved.getType().value();
        }
        return null;
    }
}
