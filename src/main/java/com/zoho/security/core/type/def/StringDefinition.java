/*
 * A typed input whose value is a single string; string conditions compare against it.
 */
package com.zoho.security.core.type.def;

public interface StringDefinition extends TypeDefinition {

    String getStringValue();
}
