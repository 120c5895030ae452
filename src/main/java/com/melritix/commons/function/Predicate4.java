package com.melritix.commons.function;

/**
 * Represents a predicate (boolean-valued function) of four arguments. This is the four-arity
 * specialization of {@link java.util.function.Predicate}.
 *
 * @param <T> the type of the first argument to the predicate
 * @param <U> the type of the second argument to the predicate
 * @param <V> the type of the third argument to the predicate
 * @param <W> the type of the fourth argument to the predicate
 * @see Predicate3
 */
@FunctionalInterface
public interface Predicate4<T, U, V, W> {

    /**
     * Evaluates this predicate on the given arguments.
     */
    boolean test(T t, U u, V v, W w);

}
