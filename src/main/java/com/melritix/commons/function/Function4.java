package com.melritix.commons.function;

/**
 * Represents a function that accepts four arguments and produces a result. This is the
 * four-arity specialization of {@link java.util.function.Function}.
 *
 * @param <T> the type of the first argument to the function
 * @param <U> the type of the second argument to the function
 * @param <V> the type of the third argument to the function
 * @param <W> the type of the fourth argument to the function
 * @param <R> the type of the result of the function
 * @see Function3
 */
@FunctionalInterface
public interface Function4<T, U, V, W, R> {

    /**
     * Applies this function to the given arguments.
     */
    R apply(T t, U u, V v, W w);

}
