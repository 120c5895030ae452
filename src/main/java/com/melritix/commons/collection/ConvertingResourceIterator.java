package com.melritix.commons.collection;

import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

/**
 * A resource iterator that converts the elements of another iterator on the fly.
 *
 *
 * @param <S> the source type
 * @param <E> the target type
 */
@NotThreadSafe
public final class ConvertingResourceIterator<S,E> implements ResourceIterator<E>
    {
    /**
     * Same as the two-argument constructor. Removal is allowed and goes through the source
     * iterator.
     */
    public static<S,E> ConvertingResourceIterator<S,E> makeIterator(
                ResourceIterator<S>            iterator,
                Function<S,E> conversionFunction
                )
        {
        return new ConvertingResourceIterator<S,E>(iterator,
                                                   conversionFunction);
        }

    public static<S,E> ConvertingResourceIterator<S,E> makeIterator(
                ResourceIterator<S>            iterator,
                Function<S,E> conversionFunction,
                boolean                        allowRemoval
                )
        {
        return new ConvertingResourceIterator<S,E>(iterator,
                                                   conversionFunction,
                                                   allowRemoval);
        }

    public static<S,E> ConvertingResourceIterator<S,E> makeIterator(
                ResourceIterator<S>            iterator,
                Function<S,E> conversionFunction,
                Function<S,Boolean>            removalFunction
                )
        {
        return new ConvertingResourceIterator<S,E>(iterator,
                                                   conversionFunction,
                                                   removalFunction);
        }

    private final ResourceIterator<S>                     iterator;
    private final Function<S,E>          conversionFunction;
    private final Function<S,Boolean>             removalFunction;
    /**
     * True only between a next and the following remove, so each returned element can be removed
     * at most once.
     */
    private       boolean                         removeLegal;
    private       S                               lastSourceElement;

    /**
     * Creates a new instance.
     *
     * @param iterator the source iterator
     * @param conversionFunction a function for converting the elements as they
     *                           are returned by this iterator (must not be
     *                           {@code null})
     *
     * @throws IllegalArgumentException if either of iterator or
     *                                  conversionFunction is null
     */
    public ConvertingResourceIterator(
                ResourceIterator<S>                         iterator,
                Function<S,E> conversionFunction
                )
        {
        // By default, removal is allowed through the source iterator.
        this(iterator,
             conversionFunction,
             true);
        }

    public ConvertingResourceIterator(
                ResourceIterator<S>         iterator,
                Function<S,E> conversionFunction,
                boolean                     allowRemoval
                )
        {
        if(iterator==null)
            {
            throw new IllegalArgumentException("iterator is null"); //NOI18N
            }

        if(conversionFunction==null)
            {
            throw new IllegalArgumentException("conversionFunction is null"); //NOI18N
            }

        this.iterator=iterator;
        this.conversionFunction=conversionFunction;
        // With allowRemoval true, the source's remove is used and the element argument is ignored.
        // With false, the function returns FALSE, so remove throws UnsupportedOperationException.
        this.removalFunction=source->
                {
                if(allowRemoval)
                    {
                    this.iterator.remove();
                    return Boolean.TRUE;
                    }
                else
                    {
                    return Boolean.FALSE;
                    }
                };
        }

    /**
     * Creates a new instance which delegates {@link #remove() } to the given
     * removal function.
     *
     * @param iterator the source iterator
     * @param conversionFunction a function for converting the elements as they
     *                           are returned by this iterator (must not be
     *                           {@code null})
     * @param removalFunction a function for removing the elements as they are
     *                        requested to be removed by the client (must not
     *                        be {@code null})
     *
     * @throws IllegalArgumentException if any of the arguments is null
     */
    public ConvertingResourceIterator(
                ResourceIterator<S>                         iterator,
                Function<S,E>            conversionFunction,
                Function<S,Boolean>                     removalFunction
                )
        {
        if(iterator==null)
            {
            throw new IllegalArgumentException("iterator is null"); //NOI18N
            }

        if(conversionFunction==null)
            {
            throw new IllegalArgumentException("conversionFunction is null"); //NOI18N
            }

        if(removalFunction==null)
            {
            throw new IllegalArgumentException("removalFunction is null"); //NOI18N
            }

        this.iterator=iterator;
        this.conversionFunction=conversionFunction;
        this.removalFunction=removalFunction;
        }

    @Override
    public boolean hasNext()
        {
        // Delegates, so any disposal at the end of iteration is whatever the source does. The
        // wrapper keeps no disposal state of its own.
        return iterator.hasNext();
        }

    @Override
    public E next()
        {
        S   sourceElement=iterator.next();
        // Conversion is done eagerly. If it throws, the source element is consumed and never
        // returned.
        E   convertedElement=conversionFunction.apply(sourceElement);

        //we only remember the last element or a single level of remove
        removeLegal=true;
        // The removal function gets the source element, not the converted one.
        lastSourceElement=sourceElement;

        return convertedElement;
        }

    @Override
    public void remove()
        {
        if(!removeLegal)
            {
            throw new IllegalStateException("no previous call to next"); //NOI18N
            }
        else
            {
            // Removal functions must return TRUE or FALSE. A null result fails when unboxed.
            Boolean applied=removalFunction.apply(lastSourceElement);
            if(!applied.booleanValue())
                {
                throw new UnsupportedOperationException();
                }

            removeLegal=false;
            // The reference is dropped so the removed element is not kept alive.
            lastSourceElement=null;
            }
        }

    @Override
    public void dispose()
        {
        // Disposal is wholly delegated, so isDisposed reflects only the source.
        iterator.dispose();
        }

    @Override
    public void close()
        {
        // close only disposes, so try-with-resources releases the source.
        dispose();
        }

    @Override
    public boolean isDisposed()
        {
        return iterator.isDisposed();
        }
    }
