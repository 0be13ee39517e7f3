/*
 * The authenticated party behind an HTTP API request, as seen by the agent.
 */
package com.zoho.security.api.auth;

import java.security.Principal;

public interface WAFPrincipal extends Principal {
}
