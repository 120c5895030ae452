/*
 * One-argument function that may throw; FunctionUtils.uncheckedFunction adapts it to Function.
 */
package com.melritix.commons.function;

@FunctionalInterface
public interface CheckedFunction<T, R> {
    R apply(T t) throws Exception;
}
