package com.melritix.commons.collection;

import java.util.Set;

/**
 * An interface that specifies the contract for a {@link Set} and {@link OrderedCollection} implementation.
 * 
 * @param <E>
 *          element type
 */

public interface OrderedSet<E> extends OrderedCollection<E>, Set<E> {}
