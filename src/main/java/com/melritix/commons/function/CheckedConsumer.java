/*
 * Consumes one value for its side effects and may throw checked exceptions.
 */
package com.melritix.commons.function;

@FunctionalInterface
public interface CheckedConsumer<T> {
    void accept(T t) throws Exception;
}
