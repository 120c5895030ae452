/*
 * Left fold: each added element replaces the aggregate with function(aggregate, element). It
 * starts from the initial value, and reset returns to it.
 */
package com.melritix.commons.functor.aggregate;

import java.util.function.BiFunction;

public class FunctionAggregate<E, A> implements Aggregate<E, A> {
    private final BiFunction<A, E, A> function;
    /**
     * Kept apart from aggregate so reset can restore the starting state.
     */
    private final A initialValue;
    private A aggregate;
    private int count;

    public FunctionAggregate(BiFunction<A, E, A> function) {
        this(function, null);
    }

    public FunctionAggregate(BiFunction<A, E, A> function, A initialValue) {
        if (function == null) throw new IllegalArgumentException("function is null");
        this.function = function;
        this.aggregate = initialValue;
        this.initialValue = initialValue;
        count = 0;
    }

    @Override
    public void addElement(E element) {
        // With addition and initial value 0, adding 2 then 5 gives 2, then 7. If function throws,
        // neither aggregate nor count changes.
        aggregate = function.apply(aggregate, element);
        count++;
    }

    @Override
    public A getAggregate() {
        return aggregate;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void reset() {
        this.aggregate = initialValue;
        count = 0;
    }
}
