/*
 * Factory for Aggregate instances; each call creates a new Aggregate.
 */
package com.melritix.commons.functor.aggregate;

public interface Aggregator<E, A> {
    public Aggregate<E, A> createAggregate();
}
