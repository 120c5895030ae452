package com.melritix.commons.collection;

/**
 * An empty resource iterable.
 *
 *
 * @param <E> the pretended iterated type
 */
public final class EmptyResourceIterable<E> implements ResourceIterable<E>
    {
    public EmptyResourceIterable()
        {
        }

    @Override
    public ResourceIterator<E> iterator()
        {
        // Delegates to CollectionUtils on every call. Instances hold no state.
        return CollectionUtils.<E>emptyResourceIterator();
        }
    }
