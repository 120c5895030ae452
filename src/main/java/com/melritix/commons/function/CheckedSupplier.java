/*
 * Produces a value and may throw checked exceptions; FunctionUtils.unchecked runs it.
 */
package com.melritix.commons.function;

@FunctionalInterface
public interface CheckedSupplier<T> {
    T apply() throws Exception;
}
