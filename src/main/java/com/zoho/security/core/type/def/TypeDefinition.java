/*
 * The common contract of every typed input the agent inspects: a string, an HTTP request or
 * response, a disk file... Each definition hands out its value through getValue. The nested TYPE
 * enum names the data types that configuration can declare (gRPC field types, parameter data types,
 * condition input types); fromString reads the configured spelling, such as "string",
 * "http-request" or "HTTP_REQUEST", ignoring case.
 */
package com.zoho.security.core.type.def;

import java.util.Locale;
import java.util.Optional;

public interface TypeDefinition {

    /**
     * The data types a configured value or field can have.
     */
    enum TYPE {
        STRING,
        LONG,
        INT,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        ENUM,
        BYTES,
        HTTP_REQUEST,
        MAP,
        GRPC,
        DOMAIN,
        UNKNOWN;

        /**
         * The configuration spelling: lower case with '-' for '_', e.g. "http-request".
         */
        private final String configName = name().toLowerCase(Locale.ROOT).replace('_', '-');

        public String getName() {
            return configName;
        }

        /**
         * Finds the type for a configured name. Both the constant name and the configuration
         * spelling are accepted in any letter case, so "int", "INT", "http-request" and
         * "Http_Request" all resolve; a null, blank or unknown name gives an empty result.
         */
        public static Optional<TYPE> fromString(String typeName) {
            if (typeName == null) {
                return Optional.empty();
            }
            String normalized = typeName.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            for (TYPE type : values()) {
                if (type.name().equals(normalized)) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * The value this definition describes.
     */
    Object getValue();
}
