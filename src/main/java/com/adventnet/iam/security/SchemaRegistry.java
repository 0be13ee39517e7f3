/*
 * Builds the attribute schemas for security.xml elements and looks them up by element tag name.
 * Small group schemas each declare a set of string attributes. Per-element nested classes combine
 * them with include, and the static block maps each tag to one schema object. forElement is the
 * only lookup path, and it fails with INVALID_CONFIGURATION for any tag not in the map. Some tags
 * share a single schema instance: header and cookie both use PARAM_GROUP, and extraparam and
 * extrakey both use ExtraParam.SCHEMA. A change to one of those objects therefore affects every
 * tag that maps to it.
 */
package com.adventnet.iam.security;

import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Registry mapping security.xml element -> {@link ConfigSchema}, with shared attribute groups to avoid duplication. */
final class SchemaRegistry
{
    /**
     * Used only by forElement, to report a tag that has no registered schema.
     */
    private static final Logger LOGGER = Logger.getLogger(SchemaRegistry.class.getName());

    /**
     * Attributes that are not supported as schema attributes: a few param attributes
     * plus all attributes of {@link Groups#IMPORT_FILE}.
     */
    static final Set<String> UNSUPPORTED_SCHEMA_ATTRIBUTES =
            Stream.concat(
                    Stream.of("filter-matched-content", "replacement-string", "max-import-file-size"),
                    Groups.IMPORT_FILE.getAttributeNames().stream())
                  .collect(Collectors.toUnmodifiableSet());

    /**
     * Creates a fresh schema and defines each name as a string attribute in the order given;
     * group() with no names yields an empty schema. defineString mutates s in place, since its
     * return value is ignored.
     */
    private static ConfigSchema group(String... names)
    {
        ConfigSchema s = new ConfigSchema();
        for (String n : names) { s.defineString(n); }
        return s;
    }

    /** Shared attribute groups (pieces reused across elements). */
    static final class Groups
    {
        /**
         * Reached only through COMMON_FILE, so every schema that includes COMMON_FILE also accepts
         * these image attributes.
         */
        static final ConfigSchema COMMON_IMAGE_FILE = group(
            "remove-exif", "metadata-removal-policy", "image-dimensions-check",
            "max-image-area-in-pixels", "max-sub-images");

        /**
         * Included directly by UploadFile and indirectly, through IMPORT_FILE, by PARAM_GROUP,
         * Inputstream, Key and Value.
         */
        static final ConfigSchema COMMON_FILE = group(
            "allowed-content-types", "content-type-name", "import-url", "import-url-redirect",
            "file-extension-name", "allowed-extensions", "disallowed-extensions",
            "antivirus", "av-threshold", "scanpolicy-name")
            .include(COMMON_IMAGE_FILE);

        /**
         * Masking attributes, included by PARAM_GROUP, Key and Value.
         */
        static final ConfigSchema MASK = group("mask", "preserve-chars", "preserve-chars-limit");

        /**
         * The core validation attributes. They reach Param, Header and Cookie through PARAM_GROUP,
         * and are included directly by Filename, Key, Value, ExtraParam, ParamOrStream, Browser,
         * Os and Device.
         */
        static final ConfigSchema COMMON_PARAM = group(
            "range", "description", "max-len", "max-occurrences", "min-len", "min-occurrences",
            "scale-value", "rounding-mode", "name-regex", "deltacontent", "regex", "trim", "split",
            "type", "format", "antispam", "xss", "decrypt", "secret", "decrypt-label",
            "template", "filter-matched-content", "replacement-string", "xml-schema",
            "allow-empty", "allow-invalid", "label",
            "array-size", "dynamic-template-key-regex", "throw-all-json-error",
            "dynamic-json-template", "normalize", "enum", "const", "description-ref");

        /**
         * The names reported by its getAttributeNames are all added to
         * UNSUPPORTED_SCHEMA_ATTRIBUTES, so attributes added here or in COMMON_FILE can end up in
         * that set.
         */
        static final ConfigSchema IMPORT_FILE = group("import-file", "max-size", "decoder")
            .include(COMMON_FILE);

        /**
         * Layered as name, max-import-file-size and example, then COMMON_PARAM, MASK and
         * IMPORT_FILE. It serves directly as the Header and Cookie schema and as the base of
         * Param.
         */
        static final ConfigSchema PARAM_GROUP = group(
            "name", "max-import-file-size", "example")
            .include(COMMON_PARAM).include(MASK).include(IMPORT_FILE);

        /** attributes common to Url/Urls. */
        static final ConfigSchema COMMON_URL = group(
            "allow-access-for", "api", "apiscope", "app-account-member-roles",
            "authentication", "authentication-policy", "auth-type", "captcha-verification", "challenge-profile",
            "csrf", "dc-system-auth", "description", "disable-dos-control", "dos-cookie", "duration",
            "dynamic-params", "dynamic-throttles", "error-page", "fileupload-after-authentication", "file-upload-max-size",
            "hip", "ignore-extraparam", "impact-level", "impact-scope",
            "impact-type", "internal", "internalortrusted", "isc",
            "iscscope", "lock-period", "login-throwerror", "max-request-size", "method",
            "oauthscope", "operation-param", "operation-type", "operation-value",
            "org-oauthscope", "path", "path-regex", "prefix", "redirect",
            "request-dispatch-uri-pattern", "request-partial-payload-encryption", "response-json-impurity",
            "response-payload-encryption", "roles",
            "runas-groupid-param", "runas-grouptype-param", "scoped-services", "set-csrf-cookie",
            "skip-ro-check", "system-auth", "threshold", "throttle-credit-score",
            "throwallerrors", "trusted", "url-type", "user",
            "webhook-access-method", "webhook-url", "xss", "zs-module", "zs-operation", "zs-sub-module",
            "allowed-default-params", "description-ref", "mcp-tool", "oas",
            "people-optional-prefix-pathparam");

        /** source-related attributes for param elements. */
        static final ConfigSchema PARAM_SOURCE = group(
            "source-api", "source-api-output", "source-description");
    }

    // ===== per-element schemas =====

    static final class Param
    {
        /**
         * Starts from an empty schema and stacks PARAM_GROUP, default, location and the
         * PARAM_SOURCE attributes. Because of that, param accepts default, location and source-*
         * while header and cookie do not.
         */
        static final ConfigSchema SCHEMA = new ConfigSchema()
            .include(Groups.PARAM_GROUP)
            .include(group("default", "location"))
            .include(Groups.PARAM_SOURCE);
    }

    /**
     * Header and Cookie hold the same object as PARAM_GROUP, not a copy. Anything defined on any
     * of the three later appears on all three.
     */
    static final class Header { static final ConfigSchema SCHEMA = Groups.PARAM_GROUP; }

    static final class Cookie { static final ConfigSchema SCHEMA = Groups.PARAM_GROUP; }

    static final class Inputstream
    {
        /**
         * Lists its attributes itself instead of including COMMON_PARAM. It therefore has no name,
         * range or split, but it adds non-empty, validation-mode and example-ref on top of
         * IMPORT_FILE.
         */
        static final ConfigSchema SCHEMA = group(
            "description", "description-ref", "enum", "const", "max-len", "min-len", "regex", "template",
            "scale-value", "rounding-mode", "type", "format", "xss", "default",
            "decrypt", "secret", "decrypt-label", "filter-matched-content",
            "replacement-string", "non-empty", "xml-schema", "allow-invalid",
            "array-size", "dynamic-template-key-regex",
            "throw-all-json-error", "dynamic-json-template", "trim", "validation-mode",
            "example-ref")
            .include(Groups.IMPORT_FILE);
    }

    static final class UploadFile
    {
        /**
         * Includes COMMON_FILE rather than IMPORT_FILE, so a file element gets no import-file or
         * decoder attribute. It still gets all the file and image attributes.
         */
        static final ConfigSchema SCHEMA = group(
            "max-size", "name", "name-regex", "description", "xss", "allow-empty",
            "limit", "mandatory", "continue-onerror", "zip-sanitizer-name",
            "type", "template", "format", "decrypt", "xml-schema", "description-ref")
            .include(Groups.COMMON_FILE);
    }

    static final class Filename
    {
        /**
         * Exactly the COMMON_PARAM attributes in a fresh schema; unlike Param it has no name
         * attribute.
         */
        static final ConfigSchema SCHEMA = new ConfigSchema().include(Groups.COMMON_PARAM);
    }

    static final class Key
    {
        /**
         * Matches PARAM_GROUP except that index takes the place of max-import-file-size.
         */
        static final ConfigSchema SCHEMA = group("name", "index", "example")
            .include(Groups.COMMON_PARAM).include(Groups.MASK).include(Groups.IMPORT_FILE);
    }

    static final class Value
    {
        /**
         * Like Key but without name or example, so a value is identified only by index.
         */
        static final ConfigSchema SCHEMA = group("index")
            .include(Groups.COMMON_PARAM).include(Groups.MASK).include(Groups.IMPORT_FILE);
    }

    static final class ExtraParam
    {
        /**
         * Registered for both the extraparam and the extrakey tags.
         */
        static final ConfigSchema SCHEMA = group("limit").include(Groups.COMMON_PARAM);
    }

    static final class ParamOrStream
    {
        /**
         * COMMON_PARAM plus name, default, non-empty and example-ref.
         */
        static final ConfigSchema SCHEMA = group("example-ref", "name", "non-empty", "default")
            .include(Groups.COMMON_PARAM);
    }

    static final class ResponseBody
    {
        /**
         * A standalone list with no shared group, registered under the tag body. content-type
         * appears only here.
         */
        static final ConfigSchema SCHEMA = group(
            "description", "description-ref", "enum", "const", "max-len", "min-len", "regex", "template",
            "type", "content-type", "example-ref");
    }

    static final class CompositionSchema
    {
        /**
         * Registered under the tag schema and holds the value-checking attributes. CompositionRule
         * holds the naming, occurrence, masking and documentation attributes that this one leaves
         * out.
         */
        static final ConfigSchema SCHEMA = group(
            "range", "max-len", "min-len", "scale-value", "rounding-mode",
            "deltacontent", "regex", "enum", "const", "trim", "type", "format", "antispam", "xss",
            "decrypt", "decrypt-label", "template", "xml-schema",
            "array-size", "dynamic-template-key-regex", "throw-all-json-error",
            "dynamic-json-template", "normalize", "default");
    }

    static final class CompositionRule
    {
        /**
         * Has no overlap with CompositionSchema's names. It keeps its own copies of the MASK and
         * PARAM_SOURCE names instead of including those groups.
         */
        static final ConfigSchema SCHEMA = group(
            "name", "index", "name-regex", "min-occurrences", "max-occurrences",
            "limit", "non-empty", "allow-empty", "allow-invalid", "split",
            "secret", "mask", "preserve-chars", "preserve-chars-limit", "label", "validation-mode",
            "description", "description-ref", "example", "example-ref", "location",
            "source-api", "source-api-output", "source-description");
    }

    static final class Browser
    {
        /**
         * Browser and Os define the same attributes but are separate objects, so a change to one
         * does not touch the other.
         */
        static final ConfigSchema SCHEMA = group("major", "minor").include(Groups.COMMON_PARAM);
    }

    static final class Os
    {
        static final ConfigSchema SCHEMA = group("major", "minor").include(Groups.COMMON_PARAM);
    }

    static final class Device
    {
        /**
         * COMMON_PARAM plus family.
         */
        static final ConfigSchema SCHEMA = group("family").include(Groups.COMMON_PARAM);
    }

    static final class JsonTemplate
    {
        /**
         * A standalone list with no shared group.
         */
        static final ConfigSchema SCHEMA = group("name", "disable-extra-key", "ignore-extrakey", "continue-onerror");
    }

    /**
     * Defines no attributes.
     */
    static final class JsonTemplates { static final ConfigSchema SCHEMA = new ConfigSchema(); }

    static final class Url
    {
        /**
         * The url-only attributes plus everything in COMMON_URL; Urls shares COMMON_URL but adds
         * only template.
         */
        static final ConfigSchema SCHEMA = group(
            "parse-request-body", "parse-multipart-offline",
            "parts-configured-for-mutlipart", "disable-get-api-csrf",
            "requestbody-required-for-verification",
            "disable-csrf-cookie-addition-for-unauth-url", "dynamic-redirect",
            "skip-inputstream-validation", "dynamic-parse-request-body", "max-part-header-size",
            "extraparam-policy",
            "api-name", "summary", "tags", "request-content-type", "mcp-confirmation-required",
            "mcp-defer-loading", "mcp-hidden-params", "mcp-description")
            .include(Groups.COMMON_URL);
    }

    static final class Urls
    {
        static final ConfigSchema SCHEMA = group("template").include(Groups.COMMON_URL);
    }

    /** Schema for {@code <authentication-policy>}. */
    static final class AuthPolicy
    {
        /**
         * Static fields initialise in declaration order, so SCHEMA must stay above NAME, PROVIDER,
         * MODE and TYPE. Otherwise those initialisers would call define* on null and class
         * initialisation would fail with a NullPointerException.
         */
        static final ConfigSchema SCHEMA = new ConfigSchema();

        /** Typed attribute constants of the policy schema. */
        static final ConfigAttributeSchema<String> NAME =
                AuthPolicy.SCHEMA.defineString("name");
        static final ConfigAttributeSchema<String> PROVIDER =
                AuthPolicy.SCHEMA.defineString("provider");
        /**
         * An enum-typed attribute bound to AUTH_MODE, unlike the string attributes that group()
         * defines.
         */
        static final ConfigAttributeSchema<com.zoho.security.api.protection.AuthenticationRule.AUTH_MODE> MODE =
                AuthPolicy.SCHEMA.defineEnum("mode",
                                             com.zoho.security.api.protection.AuthenticationRule.AUTH_MODE.class);
        /**
         * Passes null as a third argument typed AUTH_TYPE. The cast fixes which defineEnum
         * overload the call resolves to.
         */
        static final ConfigAttributeSchema<com.zoho.security.api.protection.AuthenticationRule.AUTH_TYPE> TYPE =
                AuthPolicy.SCHEMA.defineEnum("type",
                                             com.zoho.security.api.protection.AuthenticationRule.AUTH_TYPE.class,
                                             (com.zoho.security.api.protection.AuthenticationRule.AUTH_TYPE) null);
    }

    /**
     * Filled once in the static block below and then only read by forElement. Keys are matched by
     * exact, case-sensitive String equality.
     */
    private static final Map<String, ConfigSchema> BY_ELEMENT = new HashMap<>();

    /**
     * Reading each nested SCHEMA field triggers that nested class's initialisation, so every
     * schema is fully built before it goes into the map.
     */
    static
    {
        BY_ELEMENT.put("param", Param.SCHEMA);
        BY_ELEMENT.put("header", Header.SCHEMA);
        BY_ELEMENT.put("cookie", Cookie.SCHEMA);
        BY_ELEMENT.put("inputstream", Inputstream.SCHEMA);
        BY_ELEMENT.put("body", ResponseBody.SCHEMA);
        BY_ELEMENT.put("file", UploadFile.SCHEMA);
        BY_ELEMENT.put("filename", Filename.SCHEMA);
        BY_ELEMENT.put("key", Key.SCHEMA);
        BY_ELEMENT.put("value", Value.SCHEMA);
        BY_ELEMENT.put("extraparam", ExtraParam.SCHEMA);
        // Aliases extraparam, so both tags share one schema object.
        BY_ELEMENT.put("extrakey", ExtraParam.SCHEMA);
        BY_ELEMENT.put("paramorstream", ParamOrStream.SCHEMA);
        BY_ELEMENT.put("schema", CompositionSchema.SCHEMA);
        BY_ELEMENT.put("browser", Browser.SCHEMA);
        BY_ELEMENT.put("os", Os.SCHEMA);
        BY_ELEMENT.put("device", Device.SCHEMA);
        BY_ELEMENT.put("jsontemplate", JsonTemplate.SCHEMA);
        BY_ELEMENT.put("jsontemplates", JsonTemplates.SCHEMA);
        BY_ELEMENT.put("url", Url.SCHEMA);
        BY_ELEMENT.put("urls", Urls.SCHEMA);
        // Reading AuthPolicy.SCHEMA initialises AuthPolicy, which defines NAME, PROVIDER, MODE and
        // TYPE before the entry is stored.
        BY_ELEMENT.put("authentication-policy", AuthPolicy.SCHEMA);
    }

    /**
     * Returns the framework-built schema for a known security.xml element name.
     * For element names not registered here, logs the problem and throws an
     * {@link IAMSecurityException} with {@code INVALID_CONFIGURATION}.
     */
    static ConfigSchema forElement(String tagName)
    {
        // A null tagName also yields null here, because no null key is ever stored, so it takes
        // the error path too.
        ConfigSchema schema = BY_ELEMENT.get(tagName);
        if (schema == null)
        {
            // java.util.logging substitutes tagName into {0}; a null tag is written as null.
            LOGGER.log(Level.SEVERE,
                    "No framework attribute schema registered for security.xml element <{0}> -- "
                    + "add it to SchemaRegistry (and security.xsd).", tagName);
            // The exception carries only the error code; the offending tag name appears only in
            // the log record above.
            throw new IAMSecurityException("INVALID_CONFIGURATION");
        }
        // Returns the registered object itself. A caller that defines attributes on it changes the
        // schema for every later lookup of that tag and of any tag aliased to it.
        return schema;
    }
}
