/*
 * A file on disk that an application API uses, identified by its canonical path.
 */
package com.zoho.security.agent.resource;

import java.io.File;
import java.util.Objects;

public final class DiskFileResource {

    private final File file;

    public DiskFileResource(File file) {
        this.file = Objects.requireNonNull(file, "file");
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DiskFileResource && file.equals(((DiskFileResource) other).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
