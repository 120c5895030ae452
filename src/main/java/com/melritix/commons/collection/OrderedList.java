package com.melritix.commons.collection;

import java.util.List;

/**
 * An interface that specifies the contract for a {@link List} and {@link OrderedCollection} implementation.
 * 
 * @param <E>
 *          element type
 */

public interface OrderedList<E> extends OrderedCollection<E>, List<E> {}
