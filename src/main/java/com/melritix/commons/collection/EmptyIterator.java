/*
 * An iterator over no elements: hasNext always answers false and next always throws
 * NoSuchElementException.
 */
package com.melritix.commons.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An empty iterator.
 *
 *
 * @param <E> the pretended iterated type
 */
public final class EmptyIterator<E> implements Iterator<E>
    {
    public EmptyIterator()
        {
        }

    @Override
    public boolean hasNext()
        {
        return false;
        }

    @Override
    public E next()
        {
        throw new NoSuchElementException();
        }

    @Override
    public void remove()
        {
        // Next never returns an element, so there is none to remove.
        throw new IllegalStateException();
        }
    }
