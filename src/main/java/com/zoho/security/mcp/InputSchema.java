/*
 * A JSON schema specialised for tool inputs. Its builder presets type object and closes the schema
 * to undeclared properties before callers add their own settings.
 */
package com.zoho.security.mcp;

import com.zoho.security.apisecurity.core.JsonSchema;
import com.zoho.security.apisecurity.core.SchemaType;

/**
 * The JSON Schema of a tool's {@code inputSchema} &mdash; always an object.
 *
 * @see JsonSchema
 */
public class InputSchema extends JsonSchema {

    protected InputSchema(Builder builder) {
        super(builder);
    }

    /**
     * The only way to get a Builder from outside, since the Builder constructor is protected.
     */
    public static Builder inputBuilder() {
        return new Builder();
    }

    public static class Builder extends JsonSchema.Builder {
        protected Builder() {
            base.type(SchemaType.OBJECT);
            // Properties that are not declared are refused.
            additionalProperties(Boolean.FALSE);
        }

        @Override
        public InputSchema build() {
            return new InputSchema(this);
        }
    }
}
