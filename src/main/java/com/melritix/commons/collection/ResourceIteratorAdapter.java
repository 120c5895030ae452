package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutableSingleton;

import java.util.Iterator;

/**
 * Exposes a plain iterator as a {@link ResourceIterator}. The iterator holds no resource, so
 * disposing only ends the iteration.
 *
 *
 * @param <E> the iterated type
 */
public final class ResourceIteratorAdapter<E> extends AbstractResourceIterator<E>
    {
    private final Iterator<? extends E> iterator;

    public ResourceIteratorAdapter(Iterator<? extends E> iterator)
        {
        if(iterator==null)
            {
            throw new IllegalArgumentException("iterator is null"); //NOI18N
            }

        this.iterator=iterator;
        }

    @Override
    protected ImmutableSingleton<E> fetchNext()
        {
        return iterator.hasNext() ? ImmutableSingleton.makeSingleton(iterator.next()) : null;
        }
    }
