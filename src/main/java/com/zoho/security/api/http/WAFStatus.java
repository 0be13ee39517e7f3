/*
 * What became of an HTTP API access: let through, let through but suspected, or blocked. The
 * constants are lower case because the names are reported as they are in stats.
 */
package com.zoho.security.api.http;

public enum WAFStatus {
  allowed,
  suspected,
  blocked
}
