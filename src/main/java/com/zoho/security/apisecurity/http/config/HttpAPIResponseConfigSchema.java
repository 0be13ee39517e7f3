/*
 * Describes one HTTP response entry: its status code, description, a headers section and a content
 * schema. Headers are nested one level deep, the same way as the request sections. statusCode
 * supplies the key that HttpAPIConfigSchema uses for each response element.
 */
package com.zoho.security.apisecurity.http.config;

import com.zoho.security.apisecurity.constant.APIContractConstant;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p> Config schema definitions for API. </p>
 **/
public final class HttpAPIResponseConfigSchema {
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

    /**
     * HEADERS_SCHEMA comes before the attributes because HEADERS passes it in and HEADER is
     * defined on it during static initialization.
     */
    public static final ConfigSchema HEADERS_SCHEMA = new ConfigSchema();

    public static final ConfigAttributeSchema<String> STATUS_CODE = CONFIG_SCHEMA.defineString("STATUS_CODE");
    public static final ConfigAttributeSchema<String> DESCRIPTION = CONFIG_SCHEMA.defineString("DESCRIPTION");
    public static final ConfigAttributeSchema<String> DESCRIPTION_REF = CONFIG_SCHEMA.defineString("DESCRIPTION_REF", null, APIContractConstant.COMPONENT_NAME);
    public static final ConfigAttributeSchema<DataFormat<?>> HEADERS = CONFIG_SCHEMA.defineConfig("HEADERS", HEADERS_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> CONTENT = CONFIG_SCHEMA.defineConfig("CONTENT", SchemaConfigSchema.CONFIG_SCHEMA);

    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> HEADER = HEADERS_SCHEMA.defineConfigCollection("HEADER", SchemaConfigSchema.CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());

    private HttpAPIResponseConfigSchema() {
        // no instance
    }

    /**
     * Reads STATUS_CODE through getValidValueFrom, the only call here that can throw
     * ConfigValidationException, and wraps the result in an immutable one-element list. For
     * example, an entry with STATUS_CODE "404" yields ["404"].
     */
    public static List<String> statusCode(DataFormat<?> data) throws ConfigValidationException {
        return Collections.singletonList(STATUS_CODE.getValidValueFrom(data));
    }
}
