/*
 * Maps two values to a result and may throw any exception.
 */
package com.zoho.security.util.function;

@FunctionalInterface
public interface CheckedBiFunction<T, U, R> {

    R apply(T t, U u) throws Exception;
}
