/*
 * Takes two values and may throw X.
 */
package com.zoho.security.util.function;

@FunctionalInterface
public interface CheckedBiConsumer<T, U, X extends Throwable> {

    void accept(T t, U u) throws X;
}
