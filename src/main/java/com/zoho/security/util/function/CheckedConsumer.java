/*
 * Takes a value and may throw X.
 */
package com.zoho.security.util.function;

@FunctionalInterface
public interface CheckedConsumer<T, X extends Throwable> {

    void accept(T t) throws X;
}
