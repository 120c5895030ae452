package com.melritix.commons.collection;

import java.util.Iterator;

/**
 * An empty iterable.
 *
 *
 * @param <E> the pretended iterated type
 */
public final class EmptyIterable<E> implements Iterable<E>
    {
    public EmptyIterable()
        {
        }

    @Override
    public Iterator<E> iterator()
        {
        // Delegates to CollectionUtils on every call. Instances hold no state.
        return CollectionUtils.<E>emptyIterator();
        }
    }
