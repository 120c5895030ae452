/*
 * A resource iterator with no elements that counts as disposed once it is asked for an element or
 * closed.
 */
package com.melritix.commons.collection;

import java.util.NoSuchElementException;

/**
 * An empty resource iterator.
 *
 *
 * @param <E> the pretended iterated type
 */
public final class EmptyResourceIterator<E> implements ResourceIterator<E>
    {
    private boolean disposed;

    public EmptyResourceIterator()
        {
        }

    @Override
    public boolean hasNext()
        {
        // Probing an empty iterator counts as reaching its end, which marks it disposed.
        disposed=true;
        return false;
        }

    @Override
    public E next()
        {
        disposed=true;
        throw new NoSuchElementException();
        }

    @Override
    public void remove()
        {
        // IllegalStateException because no element was ever returned for remove to act on.
        throw new IllegalStateException();
        }

    @Override
    public void dispose()
        {
        disposed=true;
        }

    @Override
    public void close()
        {
        dispose();
        }

    @Override
    public boolean isDisposed()
        {
        return disposed;
        }
    }
