/*
 * One use of another HTTP API by an application API.
 */
package com.zoho.security.api.resourceaccess;

import com.zoho.security.agent.resource.AppHttpAPIResource;

import java.util.Objects;

public final class AppAPIResourceAccess {

    private final AppHttpAPIResource resource;

    public AppAPIResourceAccess(AppHttpAPIResource resource) {
        // A null resource is refused here with a NullPointerException naming "resource", so
        // getResource and toString never see null.
        this.resource = Objects.requireNonNull(resource, "resource");
    }

    public AppHttpAPIResource getResource() {
        return resource;
    }

    @Override
    public String toString() {
        // The text is the resource's own, with nothing added.
        return resource.toString();
    }
}
