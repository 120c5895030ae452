package com.melritix.commons.function;

/**
 * Represents a predicate (boolean-valued function) of three arguments. This is the three-arity
 * specialization of {@link java.util.function.Predicate}.
 *
 * @param <T> the type of the first argument to the predicate
 * @param <U> the type of the second argument to the predicate
 * @param <V> the type of the third argument to the predicate
 * @see java.util.function.BiPredicate
 */
@FunctionalInterface
public interface Predicate3<T, U, V> {

    /**
     * Evaluates this predicate on the given arguments.
     */
    boolean test(T t, U u, V v);

}
