/*
 * How an application API uses a disk file: whether it creates, reads, updates or deletes it.
 * Accesses to the same file merge into one with the flags of both.
 */
package com.zoho.security.api.resourceaccess;

import com.zoho.security.agent.resource.DiskFileResource;

import java.util.Objects;

public final class DiskFileResourceAccess {

    private final DiskFileResource resource;
    private final boolean create;
    private final boolean read;
    private final boolean update;
    private final boolean delete;

    public DiskFileResourceAccess(DiskFileResource resource, boolean create, boolean read, boolean update, boolean delete) {
        this.resource = Objects.requireNonNull(resource, "resource");
        this.create = create;
        this.read = read;
        this.update = update;
        this.delete = delete;
    }

    public DiskFileResource getResource() {
        return resource;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isDelete() {
        return delete;
    }

    /**
     * @return the access with every flag set in this or the other access of the same file
     */
    public DiskFileResourceAccess merge(DiskFileResourceAccess other) {
        return new DiskFileResourceAccess(resource, create || other.create, read || other.read, update || other.update, delete || other.delete);
    }

    @Override
    public String toString() {
        return resource + (create ? " C" : "") + (read ? " R" : "") + (update ? " U" : "") + (delete ? " D" : "");
    }
}
