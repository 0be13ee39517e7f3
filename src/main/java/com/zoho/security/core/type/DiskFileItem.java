/*
 * A file on disk that a program is about to access, and how (read, create, update, delete). The
 * value of the item is the file.
 */
package com.zoho.security.core.type;

import com.zoho.security.core.type.def.DiskFileDefinition;

import java.io.File;
import java.util.Objects;

public class DiskFileItem implements DiskFileDefinition {

    private final File file;
    private final ACCESS_TYPE accessType;

    public DiskFileItem(File file, ACCESS_TYPE accessType) {
        this.file = Objects.requireNonNull(file, "file");
        this.accessType = Objects.requireNonNull(accessType, "access type");
    }

    public File getFile() {
        return file;
    }

    public ACCESS_TYPE getAccessType() {
        return accessType;
    }

    @Override
    public Object getValue() {
        return file;
    }

    @Override
    public String toString() {
        return accessType + " " + file;
    }
}
