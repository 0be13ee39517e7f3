/*
 * Maps a value to a result and may throw X.
 */
package com.zoho.security.util.function;

@FunctionalInterface
public interface FunctionWithException<T, R, X extends Throwable> {

    R apply(T t) throws X;
}
