/*
 * Turns contract example declarations into swagger-model example fields on parameters, media
 * types, response headers and schemas. Each package-visible map overload adapts its target to two
 * setters, one for the single example keyword and one for the named examples collection, and
 * passes them to the private map. That method chooses, in order of precedence, a reference, an
 * inline value, a lone unnamed entry or a list of named entries. Values go through
 * parseExampleValue, which expands JSON object or array literals or coerces scalars by the
 * declared type. The instance keeps state across calls: the referenced example names accumulate
 * for the whole run, and mappingAt should bind the current API path before mapping so that errors
 * can name it.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingErrorCode;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;

import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps contract example values (singular and plural) onto the OpenAPI example
 * fields of parameters, media types, response headers and schemas, coerced to
 * the declared OAS type.
 *
 * <p>{@code $example} references on parameters, media types and headers are
 * emitted as {@code components.examples} references and collected in
 * {@link #getReferencedExamples()}; on schemas they are resolved to their
 * literal value.
 */
final class OpenAPIExampleMapper {

    /**
     * Component kinds passed into parse errors, so the message says which kind of example failed.
     */
    private static final String PARAMETER_EXAMPLE = "parameter example";
    private static final String MEDIA_TYPE_EXAMPLE = "media type example";
    private static final String HEADER_EXAMPLE = "response header example";
    private static final String SCHEMA_EXAMPLE = "schema example";

    private final ConfigurationResolver resolver;
    /**
     * Insertion-ordered and duplicate-free, so an example referenced by several targets is listed
     * once, in first-seen order. Nothing here clears it, so it grows across every API mapped by
     * one instance.
     */
    private final Set<String> referencedExamples = new LinkedHashSet<>();
    /** Path of the API currently mapped; names examples in errors. */
    private String apiPath;

    OpenAPIExampleMapper(ConfigurationResolver resolver) {
        this.resolver = resolver;
    }

    /** Binds the API currently being mapped so example errors can name it. */
    void mappingAt(String path) {
        this.apiPath = path;
    }

    /** The names of examples referenced so far, for {@code components.examples}. */
    Set<String> getReferencedExamples() {
        // Returns the field itself, so callers see later additions.
        return referencedExamples;
    }

    /** Records the given example names as referenced. */
    void referenceAll(Collection<String> exampleNames) {
        this.referencedExamples.addAll(exampleNames);
    }

    /**
     * Coerces a declared example value to its OAS type.
     */
    private Object parseExampleValue(String raw, String oasType, String componentKind) throws OpenAPIMappingException {
        // A missing value passes through as null rather than raising.
        if (raw == null) return null;
        // Structured (object/array) values are stored as JSON literals; a malformed
        // literal is a mapping defect, never emitted as a wrong value.
        if ("object".equals(oasType) || "array".equals(oasType)) {
            String trimmed = raw.trim();
            try {
                if (trimmed.startsWith("{")) return new JSONObject(trimmed).toMap();
                // Under a structured type, a value that starts with neither a brace nor a bracket,
                // such as plain text, is not rejected here but falls through to the scalar
                // coercion below.
                if (trimmed.startsWith("[")) return new JSONArray(trimmed).toList();
            } catch (JSONException e) {
                throw new OpenAPIMappingException(OpenAPIMappingErrorCode.UNPARSEABLE_EXAMPLE,
                        "An example value is not valid JSON: " + e.getMessage(), apiPath, componentKind, e);
            }
        }
        // Scalars coerce to the declared OAS type.
        return ConfigurationResolver.typedLiteral(raw, SchemaType.fromValue(oasType));
    }

    /**
     * Parses an example value without a declared type: an object or array literal
     * is expanded into its JSON structure; anything else, or an unparseable
     * literal, is carried through unchanged as text.
     */
    static Object parseExampleLenient(String raw) {
        // Unlike parseExampleValue, a malformed literal such as {a returns the original string
        // instead of throwing, so no error code or API path is needed.
        if (raw == null) return null;
        String trimmed = raw.trim();
        try {
            if (trimmed.startsWith("{")) return new JSONObject(trimmed).toMap();
            if (trimmed.startsWith("[")) return new JSONArray(trimmed).toList();
            // Returns raw, not trimmed, so text keeps its surrounding whitespace.
            return raw;
        } catch (JSONException e) {
            return raw;
        }
    }

    /** Writes {@code example}/{@code examples} onto a parameter, coerced to its OAS type. */
    void map(Parameter target, Schema contract, String oasType) throws OpenAPIMappingException {
        map(target::setExample, target::addExample, contract, oasType, PARAMETER_EXAMPLE);
    }

    /** Writes {@code example}/{@code examples} onto a media type, coerced to its OAS type. */
    void map(MediaType target, Schema contract, String oasType) throws OpenAPIMappingException {
        // MediaType's named-example adder is addExamples, while Parameter and Header use
        // addExample, which is why each overload passes its own method references.
        map(target::setExample, target::addExamples, contract, oasType, MEDIA_TYPE_EXAMPLE);
    }

    /** Writes {@code example}/{@code examples} onto a response header, coerced to its OAS type. */
    void map(Header target, Schema contract, String oasType) throws OpenAPIMappingException {
        map(target::setExample, target::addExample, contract, oasType, HEADER_EXAMPLE);
    }

    /**
     * Writes {@code example}/{@code examples} onto a schema, coerced to its OAS type.
     * A declared {@code $example} reference attaches the literal it names (a schema
     * cannot carry a named reference), or no example when it names none.
     */
    void map(io.swagger.v3.oas.models.media.Schema<Object> target, Schema contract, String oasType)
            throws OpenAPIMappingException {
        // Handled before the shared path because a schema cannot hold a $ref example. The name is
        // resolved to its literal here and is not added to referencedExamples.
        if (contract.getExampleRef() != null) {
            String declared = resolver.resolveExample(contract.getExampleRef());
            if (declared != null) {
                target.setExample(parseExampleValue(declared, oasType, SCHEMA_EXAMPLE));
            }
            // Returns even when the reference resolves to null, so any inline example or examples
            // on the same contract are ignored.
            return;
        }
        // A schema's examples are a plain list of values, so the adapter drops the name and the
        // Example wrapper and keeps only the coerced value.
        map(target::setExample, (name, example) -> target.addExample(example.getValue()),
                contract, oasType, SCHEMA_EXAMPLE);
    }

    /**
     * Writes the contract example onto one of its consumers in the OAS form each uses
     * (the single {@code example} keyword or the {@code examples} collection, per {@code
     * single}/{@code named}): a {@code $example} reference names an example, an inline
     * {@code example} is a single value, and multiple {@code examples} map one-to-one.
     */
    private void map(Consumer<Object> single, BiConsumer<String, Example> named, Schema contract,
            String oasType, String componentKind) throws OpenAPIMappingException {
        // A referenced example is emitted under components.examples, so the consumer
        // names it by reference and the name is recorded.
        if (contract.getExampleRef() != null) {
            referencedExamples.add(contract.getExampleRef());
            Example refObject = new Example();
            refObject.set$ref("#/components/examples/" + contract.getExampleRef());
            // The Example passed on holds only a $ref and no parsed value, so a reference takes
            // precedence over any inline example or examples on the contract.
            named.accept(contract.getExampleRef(), refObject);
            return;
        }
        if (contract.getExample() != null) {
            single.accept(parseExampleValue(contract.getExample(), oasType, componentKind));
            return;
        }
        List<com.zoho.security.apisecurity.core.Example> examples = contract.getExamples();
        // An empty list leaves the target without any example.
        if (examples.isEmpty()) {
            return;
        }
        // A single unnamed examples entry maps to the single example keyword.
        if (examples.size() == 1 && examples.get(0).getName() == null) {
            // A single entry that does have a name does not take this path; it falls to the loop
            // and becomes one named example.
            single.accept(parseExampleValue(examples.get(0).getValue(), oasType, componentKind));
            return;
        }
        // Otherwise each entry becomes a named example.
        // Unnamed entries are named example1, example2, ... by position.
        int unnamedIndex = 1;
        for (com.zoho.security.apisecurity.core.Example declared : examples) {
            // For entries [unnamed, ok, unnamed] the names are example1, ok, example2, because the
            // counter advances only on unnamed entries.
            String name = declared.getName() != null ? declared.getName() : "example" + unnamedIndex++;
            Example exampleObject = new Example();
            exampleObject.setValue(parseExampleValue(declared.getValue(), oasType, componentKind));
            named.accept(name, exampleObject);
        }
    }

}
