/*
 * Produces a value on demand and may throw X (a lazily evaluated supplier).
 */
package com.zoho.security.util.function;

@FunctionalInterface
public interface Function<R, X extends Throwable> {

    R apply() throws X;
}
