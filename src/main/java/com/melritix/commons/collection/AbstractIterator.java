package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutableSingleton;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator skeleton.
 *
 *
 * @param <E> the iterated type
 */
public abstract class AbstractIterator<E> implements Iterator<E>
    {
    /**
     * The pending element is wrapped, so a null element can be told apart from nothing fetched. A
     * null here means nothing is buffered.
     */
    protected ImmutableSingleton<E> next;

    protected AbstractIterator()
        {
        }

    @Override
    public boolean hasNext()
        {
        if(next==null)
            {
            // hasNext fetches ahead and keeps the element, so calling it repeatedly never skips
            // elements.
            next=fetchNext();
            }

        return next!=null;
        }

    @Override
    public E next()
        {
        if(next==null)
            {
            next=fetchNext();
            }

        if(next!=null)
            {
            E element=next.get();
            // Clearing the buffer makes the following call fetch a fresh element.
            next=null;
            return element;
            }
        else
            {
            throw new NoSuchElementException();
            }
        }

    /**
     * Returns the next element.
     *
     * @return the next element, or {@code null} if the iterator is exhausted
     */
    protected abstract ImmutableSingleton<E> fetchNext();

    /**
     * The remove operation is not supported by this implementation.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public final void remove()
        {
        throw new UnsupportedOperationException();
        }
    }
