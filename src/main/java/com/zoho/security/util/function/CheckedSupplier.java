/*
 * Supplies a value and may throw X.
 */
package com.zoho.security.util.function;

@FunctionalInterface
public interface CheckedSupplier<T, X extends Throwable> {

    T get() throws X;
}
