/*
 * Base of the application APIs the agent knows from configuration (HTTP or gRPC). Each API has the
 * protocol it is served over and a key unique within that protocol, e.g. "Orders/Get" for a gRPC
 * method; the request definition that matched an API points to it (APIDefinition.getAppAPI).
 * The resources an API was seen to use (disk files, other HTTP APIs, recorded by the lib wrappers
 * of RASP) are kept per resource.
 */
package com.zoho.security.api;

import com.zoho.security.agent.resource.AppHttpAPIResource;
import com.zoho.security.agent.resource.DiskFileResource;
import com.zoho.security.api.resourceaccess.AppAPIResourceAccess;
import com.zoho.security.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.security.api.type.APIDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class WAFAppAPI {

  private final APIDefinition.PROTOCOL protocol;
  private final String key;
  private final Map<DiskFileResource, DiskFileResourceAccess> diskFileResourceAccesses = new ConcurrentHashMap<>();
  private final Map<AppHttpAPIResource, AppAPIResourceAccess> appAPIResourceAccesses = new ConcurrentHashMap<>();

  protected WAFAppAPI(APIDefinition.PROTOCOL protocol, String key) {
    this.protocol = protocol;
    this.key = key;
  }

  public APIDefinition.PROTOCOL getProtocol() {
    return protocol;
  }

  public String getKey() {
    return key;
  }

  /**
   * A second access to the same file adds its access flags to the first.
   */
  public void addDiskFileResourceAccess(DiskFileResourceAccess access) {
    diskFileResourceAccesses.merge(access.getResource(), access, DiskFileResourceAccess::merge);
  }

  public void addAppAPIResourceAccesss(AppAPIResourceAccess access) {
    appAPIResourceAccesses.putIfAbsent(access.getResource(), access);
  }

  public Collection<DiskFileResourceAccess> getDiskFileResourceAccesses() {
    return Collections.unmodifiableCollection(diskFileResourceAccesses.values());
  }

  public Collection<AppAPIResourceAccess> getAppAPIResourceAccesses() {
    return Collections.unmodifiableCollection(appAPIResourceAccesses.values());
  }

  @Override
  public String toString() {
    return protocol + " " + key;
  }
}
