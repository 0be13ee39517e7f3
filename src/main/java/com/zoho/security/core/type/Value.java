/*
 * A plain string input handed to string conditions, such as one path segment of a request URL or
 * the value of a gRPC string field.
 */
package com.zoho.security.core.type;

import com.zoho.security.core.type.def.StringDefinition;

public class Value implements StringDefinition {

    private final String value;

    public Value(String value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
