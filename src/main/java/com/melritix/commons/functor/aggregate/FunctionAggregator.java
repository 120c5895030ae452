/*
 * Creates FunctionAggregates that share one fold function and initial value. Without an initial
 * value, each aggregate starts at null.
 */
package com.melritix.commons.functor.aggregate;

import java.util.function.BiFunction;

public class FunctionAggregator<E, A> implements Aggregator<E, A> {
    private final BiFunction<A, E, A> function;
    private final A initialValue;

    public FunctionAggregator(BiFunction<A, E, A> function) {
        if (function == null) throw new IllegalArgumentException("function is null");
        this.function = function;
        this.initialValue = null;
    }

    public FunctionAggregator(BiFunction<A, E, A> function, A initialValue) {
        if (function == null) throw new IllegalArgumentException("function is null");
        this.function = function;
        this.initialValue = initialValue;
    }

    @Override
    public Aggregate<E, A> createAggregate() {
        // Every aggregate receives the same initialValue reference held by this aggregator.
        return new FunctionAggregate<>(function, initialValue);
    }
}
