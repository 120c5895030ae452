package com.melritix.commons.collection;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * A wrapper around another iterable which filters out some of the elements.
 *
 * @param <E> the iterated type
 */
public class FilteredIterable<E> implements Iterable<E>
    {
    private final Iterable<E>   iterable;
    private final Predicate<? super E> test;

    public FilteredIterable(
                Iterable<E>      iterable,
                Predicate<? super E>     test
                )
        {
        if(iterable==null)
            {
            throw new IllegalArgumentException("iterable is null"); //NOI18N
            }

        if(test==null)
            {
            throw new IllegalArgumentException("test is null"); //NOI18N
            }

        this.iterable=iterable;
        this.test=test;
        }

    @Override
    public Iterator<E> iterator()
        {
        // Each call wraps a fresh source iterator, so iterations are independent and the predicate
        // runs again each time. remove is unsupported because AbstractIterator.remove always
        // throws.
        return new FilteredIterator<E>(iterable.iterator(),
                                       test);
        }
    }
