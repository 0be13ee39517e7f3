/*
 * Decides whether each split delimiter declared on an endpoint can be written as an OpenAPI
 * parameter style, and names the first one that cannot. `of` is the single mapping from a location
 * and delimiter to a style. The `unsupported` overloads walk path parameters, query parameters,
 * request headers, cookies, the request body and response headers, in that order, and stop at the
 * first failure. Every schema is resolved through the given `ConfigurationResolver` before its
 * split is read, so unresolvable schemas never count as failures.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.MediaType;
import com.zoho.security.apisecurity.core.MultipartSchema;
import com.zoho.security.apisecurity.core.Part;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIPathParam;
import com.zoho.security.apisecurity.http.HttpAPIResponse;

import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.Map;
import java.util.Optional;

/**
 * The OpenAPI serialization style that carries a declared split delimiter on a parameter.
 *
 * <p>Supported combinations:</p>
 * <ul>
 *   <li>comma: {@code form} on query and cookie, {@code simple} on path and header;</li>
 *   <li>space: {@code spaceDelimited} on query;</li>
 *   <li>pipe: {@code pipeDelimited} on query.</li>
 * </ul>
 *
 * <p>Every other split has no style and is reported as unsupported.</p>
 */
final class OpenAPISplitStyle {

    /**
     * Never instantiated; all members are static.
     */
    private OpenAPISplitStyle() {
    }

    /**
     * The serialization style for the given parameter location and declared split, or empty
     * when there is no style that carries it.
     *
     * @param location
     *            the in-location ({@code query}, {@code path}, {@code header}, {@code cookie})
     * @param split
     *            the declared split delimiter
     * @return the serialization style that carries the split, or empty
     */
    static Optional<Parameter.StyleEnum> of(final String location, final char split) {
        // Computed once because the query location takes part in all three delimiter branches
        // below.
        final boolean query = "query".equals(location);

        // A comma has a style in all four known locations, so any other location string falls
        // through to empty here rather than reaching the query-only checks.
        if (split == ',') {
            if (query || "cookie".equals(location)) {
                return Optional.of(Parameter.StyleEnum.FORM);
            }
            if ("path".equals(location) || "header".equals(location)) {
                return Optional.of(Parameter.StyleEnum.SIMPLE);
            }

            return Optional.empty();
        }

        // Space and pipe have a style only in the query location; for example, `of("header", '|')`
        // reaches the last line and is empty.
        if (query && split == ' ') {
            return Optional.of(Parameter.StyleEnum.SPACEDELIMITED);
        }

        if (query && split == '|') {
            return Optional.of(Parameter.StyleEnum.PIPEDELIMITED);
        }

        return Optional.empty();
    }

    /**
     * Finds a parameter, body property, multipart part or response header declared on an
     * endpoint whose split has no representable parameter style.
     *
     * @param api
     *            the endpoint to inspect
     * @param resolver
     *            the resolver used to read each declared schema's split
     * @return a short description identifying the affected member, or empty if every split
     *         maps to a representable parameter style
     */
    static Optional<String> unsupported(final HttpAPI api, final ConfigurationResolver resolver) {
        // Reused across every check so that the first present description can be returned
        // directly.
        Optional<String> found;
        // Path parameters are wrapped in `HttpAPIPathParam`, so their schemas are read through
        // `getSchema` instead of going through the map overload.
        for (final Map.Entry<String, HttpAPIPathParam> param : api.getPathParams().entrySet()) {
            found = unsupported(param.getKey(), param.getValue().getSchema(), "path", resolver);
            if (found.isPresent())
                return found;
        }

        // Each later group is checked only while nothing has been found yet, which keeps the
        // reported member the first in this order.
        found = unsupported(api.getQueryParams(), "query", resolver);
        if (found.isEmpty()) {
            found = unsupported(api.getRequestHeaders(), "header", resolver);
        }
        if (found.isEmpty()) {
            found = unsupported(api.getCookies(), "cookie", resolver);
        }
        // A request body is optional; a `null` body adds nothing to check.
        if (found.isEmpty() && api.getRequestBody() != null) {
            found = unsupportedInBody(api.getRequestBody(), resolver);
        }
        if (found.isPresent())
            return found;

        // Response headers follow the same rules as request headers, because both are checked with
        // the `header` location.
        for (final HttpAPIResponse response : api.getResponses().values()) {
            found = unsupported(response.getHeaders(), "header", resolver);
            if (found.isPresent())
                return found;
        }

        return Optional.empty();
    }

    /**
     * Checks every entry of one location's map and returns the first description found; an empty
     * map yields empty.
     */
    private static Optional<String> unsupported(final Map<String, Schema> parameters, final String location,
            final ConfigurationResolver resolver) {
        for (final Map.Entry<String, Schema> entry : parameters.entrySet()) {
            final Optional<String> found = unsupported(entry.getKey(), entry.getValue(), location, resolver);
            if (found.isPresent())
                return found;
        }
        return Optional.empty();
    }

    /**
     * A schema without a split, or one that does not resolve, is never reported.
     */
    private static Optional<String> unsupported(final String name, final Schema declared, final String location,
            final ConfigurationResolver resolver) {
        final Optional<Character> split = splitOf(declared, resolver);
        if (split.isEmpty() || of(location, split.get()).isPresent()) {
            return Optional.empty();
        }

        // For example, a `'|'` split on path parameter `id` yields `split '|' on path parameter
        // 'id'`.
        return Optional.of("split '" + split.get() + "' on " + location + " parameter '" + name + "'");
    }

    private static Optional<String> unsupportedInBody(final Schema body, final ConfigurationResolver resolver) {
        for (final Map.Entry<MediaType, Schema> media : body.getMediaTypes().entrySet()) {
            // Media types whose schema does not resolve are skipped, not reported.
            final Schema payload = resolver.resolveSchema(media.getValue());
            if (payload == null)
                continue;

            // Any split on a body property counts as unsupported unless the excepted case below
            // applies.
            for (final Map.Entry<String, Schema> property : payload.getProperties().entrySet()) {
                final Optional<Character> split = splitOf(property.getValue(), resolver);
                if (split.isEmpty()) {
                    continue;
                }

                // The reference comparison holds because `MediaType` is compared as a constant;
                // every other media type falls through to the report below.
                if (media.getKey() == MediaType.FORM_URLENCODED && of("query", split.get()).isPresent()) {
                    // A form-urlencoded property takes the same styles as a query parameter.
                    continue;
                }

                // The description names the media type through `mimeValue()`, so the same property
                // name under two media types can be told apart.
                return Optional.of("split '" + split.get() + "' on " + media.getKey().mimeValue() + " body property '"
                        + property.getKey() + "'");
            }

            // Parts are checked only after all plain properties of this media type pass.
            if (payload instanceof MultipartSchema) {
                for (final Map.Entry<String, Part> part : ((MultipartSchema) payload).getParts().entrySet()) {
                    // A split on a part's content is reported whatever the delimiter, because the
                    // content check never consults `of`.
                    final Optional<Character> split = splitOf(part.getValue().getContent(), resolver);
                    if (split.isPresent()) {
                        return Optional.of("split '" + split.get() + "' on " + media.getKey().mimeValue() + " part '"
                                + part.getKey() + "'");
                    }

                    // Part headers use the header location, so a comma split there passes as
                    // `simple`.
                    final Optional<String> header = unsupported(part.getValue().getHeaders(), "header", resolver);
                    if (header.isPresent())
                        return header;
                }
            }
        }

        return Optional.empty();
    }

    /**
     * The split delimiter declared on the resolved schema, or empty when there is none or the
     * schema does not resolve.
     */
    private static Optional<Character> splitOf(final Schema declared, final ConfigurationResolver resolver) {
        final Schema resolved = resolver.resolveSchema(declared);
        // `getSplit()` may be `null`, which `ofNullable` turns into empty.
        return resolved == null ? Optional.empty() : Optional.ofNullable(resolved.getSplit());
    }
}
