/*
 * Holds the fixed strings used when generating an OpenAPI document and serving the console pages.
 * These cover the declared specification version, OAuth endpoints, parameter locations, component
 * pointer prefixes, the document media type, classpath resource names, and the placeholder tokens
 * that served pages have replaced. The values are grouped in nested holder classes that cannot be
 * instantiated.
 */
package com.zoho.security.apisecurity.openapi.constant;

/**
 * Constants shared by the OpenAPI document generation and the console pages that
 * display it: specification vocabulary, JSON Pointer prefixes, media types and
 * the paths of the static console resources.
 */
public final class OpenAPIDocConstant {

    private OpenAPIDocConstant() {
        // utility class
    }

    /**
     * Placeholder replaced with the Content-Security-Policy nonce in served pages.
     */
    public static final String CSP_NONCE_PLACEHOLDER = "__CSP_NONCE__";

    /**
     * OpenAPI document values.
     */
    public static final class Document {

        /**
         * The OpenAPI version the generated document declares.
         */
        public static final String VERSION = "3.1.0";

        private Document() {
            // utility class
        }
    }

    /**
     * OAuth vocabulary of the accounts service.
     */
    public static final class Oauth {

        /**
         * Name of the generated IAM OAuth security scheme.
         */
        public static final String IAM_SCHEME_KEY = "iam_oauth";

        /**
         * Paths relative to an accounts host; they match the paths at the end of the default URLs
         * below.
         */
        public static final String AUTH_PATH = "/oauth/v2/auth";
        public static final String TOKEN_PATH = "/oauth/v2/token";

        /**
         * Default authorization and token endpoints.
         */
        public static final String DEFAULT_AUTHORIZE_URL = "https://accounts.zoho.com/oauth/v2/auth";
        /**
         * Used together with `DEFAULT_AUTHORIZE_URL` as the fallback OAuth endpoint pair.
         */
        public static final String DEFAULT_TOKEN_URL = "https://accounts.zoho.com/oauth/v2/token";

        private Oauth() {
            // utility class
        }
    }

    /**
     * Parameter locations, spelled exactly as the OpenAPI specification does.
     */
    public static final class ParameterLocation {

        /**
         * These values match the literal location strings that `OpenAPISplitStyle.of` compares
         * against, so changing one here does not change that mapping.
         */
        public static final String PATH = "path";
        public static final String QUERY = "query";
        public static final String HEADER = "header";
        public static final String COOKIE = "cookie";

        private ParameterLocation() {
            // utility class
        }
    }

    /**
     * JSON Pointer prefixes of the document's component sections.
     */
    public static final class Pointer {

        /**
         * A component reference is formed by appending its name, so `SCHEMAS + "Order"` gives
         * `#/components/schemas/Order`; the trailing slash is part of the prefix.
         */
        public static final String SCHEMAS = "#/components/schemas/";
        public static final String EXAMPLES = "#/components/examples/";

        private Pointer() {
            // utility class
        }
    }

    /**
     * Media types the generated documents declare themselves as.
     */
    public static final class MediaType {

        /**
         * Content type for the JSON form of the generated document, with the charset included.
         */
        public static final String OPENAPI_JSON = "application/vnd.oai.openapi+json;charset=UTF-8";

        private MediaType() {
            // utility class
        }
    }

    /**
     * Resource paths of the console pages.
     */
    public static final class Console {

        /** The console shell page. */
        public static final String SHELL_RESOURCE = "apisecurity/console-index.html";

        /** The stylesheet shared by the console pages. */
        public static final String SHARED_CSS_RESOURCE = "apisecurity/api-console.css";

        /** The script shared by the console pages. */
        public static final String SHARED_JS_RESOURCE = "apisecurity/api-console.js";

        /** The OpenAPI console fragment. */
        public static final String FRAGMENT_OPENAPI_RESOURCE = "apisecurity/openapi-console.html";

        /** The MCP console fragment. */
        public static final String FRAGMENT_MCP_RESOURCE = "apisecurity/mcp-console.html";

        /** The MCP reference page. */
        public static final String REFERENCE_RESOURCE = "apisecurity/mcp-reference.html";

        /** Content type of the served console pages. */
        public static final String HTML_CONTENT_TYPE = "text/html;charset=UTF-8";

        private Console() {
            // utility class
        }
    }

    /**
     * Swagger UI resources and the placeholders in the shell where they are inlined.
     */
    public static final class SwaggerUI {

        /** The Swagger UI page shell. */
        public static final String SHELL_RESOURCE = "apisecurity/swagger/swagger.html";

        /** The Swagger UI stylesheet. */
        public static final String CSS_RESOURCE = "apisecurity/swagger/swagger-ui.css";

        /** The Swagger UI bundle script. */
        public static final String BUNDLE_JS_RESOURCE = "apisecurity/swagger/swagger-ui-bundle.js";

        /** The Swagger UI standalone preset script. */
        public static final String PRESET_JS_RESOURCE = "apisecurity/swagger/swagger-ui-standalone-preset.js";

        /**
         * Each token in the Swagger UI shell stands where the matching resource's content is
         * inlined, so the shell and these constants must spell the tokens identically.
         */
        public static final String CSS_PLACEHOLDER = "__SWAGGER_CSS__";
        public static final String BUNDLE_JS_PLACEHOLDER = "__SWAGGER_BUNDLE_JS__";
        public static final String PRESET_JS_PLACEHOLDER = "__SWAGGER_PRESET_JS__";

        private SwaggerUI() {
            // utility class
        }
    }

    /** Cache policy for the rendered pages. */
    public static final class CacheControl {

        /**
         * Served pages are not stored by caches, so each request renders them again.
         */
        public static final String NO_STORE = "no-store";

        private CacheControl() {
            // utility class
        }
    }
}
