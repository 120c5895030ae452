/*
 * Mutable accumulator: add elements, read the running aggregate and count, reset.
 */
package com.melritix.commons.functor.aggregate;

public interface Aggregate<E, A> {
    public void addElement(E element);

    public A getAggregate();

    public int getCount();

    public void reset();
}
