package com.melritix.commons.collection;

import java.util.Iterator;

/**
 * An iterator that passes through the elements of another iterator but refuses
 * {@link #remove()}.
 *
 *
 * @param <E> the iterated type
 */
public final class UnmodifiableIterator<E> implements Iterator<E>
    {
    private final Iterator<? extends E> iterator;

    public UnmodifiableIterator(Iterator<? extends E> iterator)
        {
        if(iterator==null)
            {
            throw new IllegalArgumentException("iterator is null"); //NOI18N
            }

        this.iterator=iterator;
        }

    @Override
    public boolean hasNext()
        {
        return iterator.hasNext();
        }

    @Override
    public E next()
        {
        return iterator.next();
        }

    @Override
    public void remove()
        {
        throw new UnsupportedOperationException();
        }
    }
