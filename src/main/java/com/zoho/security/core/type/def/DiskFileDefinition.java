/*
 * A typed input describing an access to a file on disk. ACCESS_TYPE says what the caller does with
 * the file.
 */
package com.zoho.security.core.type.def;

public interface DiskFileDefinition extends TypeDefinition {

    enum ACCESS_TYPE {
        READ,
        CREATE,
        UPDATE,
        DELETE
    }
}
