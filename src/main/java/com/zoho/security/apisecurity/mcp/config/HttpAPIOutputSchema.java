/*
 * Derives a tool's output schema from the body declared for an API's success response. successBody
 * picks that body: the lowest exactly declared 2xx code wins, and the first 2XX range is the
 * fall-back. of then takes the JSON media type, resolves it through the ConfigurationResolver and
 * checks that the result is an object with properties. It copies each property into a Builder and
 * adds a definition for every schema name that HttpAPIInputSchema.hoistedReferences reports for
 * those properties. Expected gaps log at FINE, while an unresolved reference or any exception logs
 * a WARNING, and every failure returns null rather than throwing.
 */
package com.zoho.security.apisecurity.mcp.config;

import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.JsonSchema;
import com.zoho.security.apisecurity.core.MediaType;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIResponse;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a tool's {@code outputSchema} from the API's declared success response.
 * <p>Only the schema declared for the API's lowest {@code 2xx} response is read. Only a JSON, object-shaped
 * success body becomes an {@code outputSchema}: the body's JSON media type must resolve to an object schema
 * with named properties. An empty, non-object, non-JSON, unresolved, or property-less body yields {@code null},
 * and no {@code outputSchema} is advertised.</p>
 */
final class HttpAPIOutputSchema {

    private static final Logger LOGGER = Logger.getLogger(HttpAPIOutputSchema.class.getName());

    private HttpAPIOutputSchema() {
        // no instances
    }

    /**
     * Builds the {@code outputSchema} for an API's declared success response, or {@code null} when the
     * declaration cannot describe a structured object result. Never throws: any unexpected failure is logged
     * and yields {@code null}.
     */
    static JsonSchema of(HttpAPI api, ConfigurationResolver resolver) {
        try {
            Schema content = successBody(api);
            if (content == null) {
                return null;                                // no success body declared
            }

            // When no media types are declared, the content itself is treated as the body;
            // otherwise only the JSON entry counts, so a body declared only as XML stops here.
            Schema jsonBody = content.getMediaTypes().isEmpty() ? content : content.getMediaTypes().get(MediaType.JSON);
            if (jsonBody == null) {
                // a body without a JSON media type has no JSON representation to describe
                LOGGER.log(Level.FINE,
                        "MCP tool conversion (API ''{0}''): the declared success body has no application/json "
                        + "media type, so no outputSchema is advertised", api.getName());
                return null;
            }

            // The resolver may follow a reference to a named schema, and null here means that
            // reference has no declared target.
            Schema payload = resolver.resolveSchema(jsonBody);
            if (payload == null) {
                // an unresolved reference is logged as a warning so the missing definition is discoverable
                LOGGER.log(Level.WARNING,
                        "MCP tool conversion (API ''{0}''): the declared success body reference ''{1}'' does not "
                                + "resolve to a declared schema; no outputSchema is advertised",
                        new Object[] { api.getName(), jsonBody.getRef() });
                return null;
            }
            if (!isObjectSchema(payload)) {
                LOGGER.log(Level.FINE,
                        "MCP tool conversion (API ''{0}''): the declared success body is not a JSON object, so "
                        + "no outputSchema is advertised", api.getName());
                return null;
            }
            Map<String, Schema> properties = payload.getProperties();
            if (properties == null || properties.isEmpty()) {
                LOGGER.log(Level.FINE,
                        "MCP tool conversion (API ''{0}''): the declared success body has no properties, so no "
                        + "outputSchema is advertised", api.getName());
                return null;
            }

            // The property schemas are copied into a list so the hoisting step can scan them for
            // referenced named schemas, which must travel with the output schema as definitions.
            Set<String> hoisted = HttpAPIInputSchema.hoistedReferences(
                    api.getName(), resolver, new ArrayList<Schema>(properties.values()));
            // The private Builder fixes the root type to object before any property is added.
            Builder builder = new Builder();
            builder.resolver(resolver);
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                builder.property(entry.getKey(), entry.getValue());
            }
            for (String name : hoisted) {
                // Definitions are added after all properties, each fetched by name from the same
                // resolver that resolved the body.
                builder.def(name, resolver.schemaNamed(name));
            }
            return builder.build();
        } catch (Exception unprojectable) {
            // best-effort: log the failure and omit the outputSchema
            LOGGER.log(Level.WARNING,
                    "MCP tool conversion (API ''{0}''): the declared success body could not be projected as an "
                    + "outputSchema and is omitted: {1}", new Object[] { api.getName(), unprojectable.toString() });
            return null;
        }
    }

    /**
     * The schema of the API's lowest declared {@code 2xx} success response, or {@code null} when none. A
     * {@code 2XX} range is the fall-back: it loses to every exactly-declared {@code 2xx} code.
     */
    private static Schema successBody(HttpAPI api) throws Exception {
        // A match must beat bestExact, which starts at Integer.MAX_VALUE, so the first 2xx seen
        // always wins at first and only lower codes replace it: with 201 and 200 declared in
        // either order, 200 is kept.
        Schema exactBody = null;
        int bestExact = Integer.MAX_VALUE;
        Schema rangeBody = null;
        for (Map.Entry<String, HttpAPIResponse> entry : api.getResponses().entrySet()) {
            Schema content = entry.getValue().getContent();
            // A response without content is skipped, so a body-less 204 never hides a 200 that
            // declares a body.
            if (content == null) {
                continue;
            }
            String selector = entry.getKey();
            HttpAPIResponse.SelectorType type = HttpAPIResponse.resolveType(selector);
            if (type == HttpAPIResponse.SelectorType.EXACT) {
                int code = parseStatus(selector);
                if (code >= 200 && code < 300 && code < bestExact) {
                    bestExact = code;
                    exactBody = content;
                }
            } else if (type == HttpAPIResponse.SelectorType.RANGE && rangeBody == null && selector != null
                    && selector.trim().toUpperCase(Locale.ROOT).startsWith("2")) {
                rangeBody = content;
            }
        }
        // An exact code beats the range regardless of order, for example {2XX: A, 201: B} yields
        // B.
        return exactBody != null ? exactBody : rangeBody;
    }

    /**
     * A selector that is not an integer, including a null selector whose trim throws, maps to -1,
     * and -1 fails the 200 to 299 test so the entry is ignored.
     */
    private static int parseStatus(String selector) {
        try {
            return Integer.parseInt(selector.trim());
        } catch (RuntimeException notNumeric) {
            return -1;
        }
    }

    /**
     * Declared types decide when present, so types holding both OBJECT and another type still
     * count as an object; with no types, named properties alone imply an object.
     */
    private static boolean isObjectSchema(Schema schema) {
        if (schema.getTypes() != null && !schema.getTypes().isEmpty()) {
            return schema.getTypes().contains(SchemaType.OBJECT);
        }
        return schema.getProperties() != null && !schema.getProperties().isEmpty();
    }

    /**
     * Narrows JsonSchema.Builder so every output schema built here has object as its root type;
     * base is inherited from that builder.
     */
    private static final class Builder extends JsonSchema.Builder {
        private Builder() {
            base.type(SchemaType.OBJECT);
        }
    }
}
