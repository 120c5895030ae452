/*
 * Lazily yields only those elements of a source iterator that pass a predicate, pulling from the
 * source through the base class's one-element lookahead.
 */
package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutableSingleton;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * A wrapper around another iterator which filters out some of the elements.
 *
 * @param <E> the iterated type
 */
public final class FilteredIterator<E> extends AbstractIterator<E> implements Iterator<E>
    {
    private final Iterator<E>   iterator;
    private final Predicate<? super E> test;

    public FilteredIterator(
                Iterator<E>      iterator,
                Predicate<? super E> test
                )
        {
        if(iterator==null)
            {
            throw new IllegalArgumentException("iterator is null"); //NOI18N
            }

        if(test==null)
            {
            throw new IllegalArgumentException("test is null"); //NOI18N
            }

        this.iterator=iterator;
        this.test=test;
        }

    @Override
    protected ImmutableSingleton<E> fetchNext()
        {
        // Rejected elements are consumed and skipped; the loop ends either on the first match or
        // when the source runs dry.
        while(iterator.hasNext())
            {
            E element=iterator.next();
            if(test.test(element))
                {
                // Wrapping separates a found element from the null return that tells the base
                // class the source is exhausted.
                return ImmutableSingleton.makeSingleton(element);
                }
            }

        // Returning null marks exhaustion: the base class's hasNext then reports false and next
        // throws NoSuchElementException.
        return null;
        }
    }
