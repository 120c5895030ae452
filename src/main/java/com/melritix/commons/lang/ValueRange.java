package com.melritix.commons.lang;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A value range represents an interval of [start-end] or a single value, in which a set of arithmetic operations can
 * be performed.
 * <p>
 * This class is conceived to be <b>intrinsically immutable</b>. Concrete implementations are responsible to make it
 * thread-safe.</p>
 *
 * @param <V> The type for values in the interval.
 * @see ValueRangeImpl
 * @see IntegerRange
 */
@Immutable
public interface ValueRange<V extends Comparable<V>> extends Comparable<ValueRange<V>>, Serializable {

    /**
     * @return Whether this interval is a range containing more than one value.
     */
    boolean isRange();

    /**
     * @return The start of this range.
     */
    V getStart();

    /**
     * @return The start or the end of the range if the range contains one value.
     */
    V getEnd();

    /**
     * @return The value of this range if this range contains an unique value, or the start value, otherwise.
     */
    V getValue();

    /**
     * True when every value of other lies within this range.
     */
    boolean contains(ValueRange<V> other);

    /**
     * True when the value lies between start and end, inclusive.
     */
    boolean contains(V value);

    /**
     * True when this range and other share at least one value.
     */
    boolean overlaps(ValueRange<V> other);

    boolean isValueInRange(V value);

    @Override
    String toString();

    /**
     * Ranges are ordered by start, then by end.
     */
    @Override
    int compareTo(ValueRange<V> other);
}
