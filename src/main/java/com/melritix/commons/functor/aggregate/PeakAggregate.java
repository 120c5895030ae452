/*
 * Aggregate that also exposes a peak element of element type E.
 */
package com.melritix.commons.functor.aggregate;

public interface PeakAggregate<E, A> extends Aggregate<E, A> {
    public E getPeak();
}
