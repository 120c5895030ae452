package com.melritix.commons.collection;

import net.jcip.annotations.Immutable;

/**
 * A {@link RangeSet RangeSet} that guarantees that it will not change.
 * Instances of this class are thus completely thread-safe.
 *
 * @param <E> the type of ranges in this set
 */
@Immutable
public interface ImmutableRangeSet<E extends Comparable<E>> extends ImmutableSet<E>, RangeSet<E> {

}
