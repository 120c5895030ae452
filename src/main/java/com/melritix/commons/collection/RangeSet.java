/*
 * Declares a Set of comparable elements that can also add, remove and test ranges given by start
 * and end, count its ranges and iterate them as start-end pairs.
 */
package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.Iterator;
import java.util.Set;

public interface RangeSet<E extends Comparable<E>> extends Set<E> {

    boolean addRange(E start, E end) throws UnsupportedOperationException;

    boolean removeRange(Object start, Object end) throws UnsupportedOperationException;

    boolean containsRange(Object start, Object end);

    boolean intersectsRange(Object start, Object end);

    int getRangeCount();

    Iterator<ImmutablePair<E, E>> rangeIterator();

}
