/*
 * Filters a resource iterator by a predicate and ties the source's lifetime to this one. Disposing
 * it, whether explicitly or through the base class when the filtered elements run out, disposes
 * the source too. The no-argument super constructor is used, so no warning task is registered.
 */
package com.melritix.commons.collection;

import com.melritix.commons.collection.tuple.ImmutableSingleton;

import java.util.function.Predicate;

/**
 * A wrapper around another resource iterator which filters out some of the
 * elements.
 *
 * @param <E> the iterated type
 */
public final class FilteredResourceIterator<E> extends AbstractResourceIterator<E>
    {
    private final ResourceIterator<E>   iterator;
    private final Predicate<? super E> test;

    public FilteredResourceIterator(
                ResourceIterator<E>      iterator,
                Predicate<? super E>     test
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
        // Each source element is pulled and tested in turn; once none remain, the null result
        // leads the base class to call dispose.
        while(iterator.hasNext())
            {
            E element=iterator.next();
            if(test.test(element))
                {
                return ImmutableSingleton.makeSingleton(element);
                }
            }

        return null;
        }

    @Override
    public void dispose()
        {
        try
            {
            // The source is disposed first; super.dispose runs in finally so this iterator's own
            // flag is set even if the source's dispose throws.
            iterator.dispose();
            }
        finally
            {
            super.dispose();
            }
        }
    }
