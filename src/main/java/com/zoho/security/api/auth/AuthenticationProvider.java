/*
 * Marks a class that authenticates requests for an authentication policy. A policy names its
 * provider by fully qualified class name; the class is loaded once with its public no-argument
 * constructor and kept in AuthenticationProviderRegistry under that name.
 */
package com.zoho.security.api.auth;

/**
 * An authentication provider that authentication policies refer to by class name.
 */
public interface AuthenticationProvider {
}
