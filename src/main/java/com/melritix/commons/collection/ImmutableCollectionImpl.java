package com.melritix.commons.collection;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

/**
 * Read-only {@link ImmutableCollection} view of a collection that nothing changes any more, such as
 * the values of an {@link ImmutableMap}.
 *
 * @param <E> the type of the elements of this collection
 */
@Immutable
final class ImmutableCollectionImpl<E> extends AbstractCollection<E> implements ImmutableCollection<E>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Collection<E> collection;

    ImmutableCollectionImpl(final Collection<E> collection) {
        this.collection = collection;
    }

    @Override
    public Iterator<E> iterator() {
        return new UnmodifiableIterator<>(collection.iterator());
    }

    @Override
    public int size() {
        return collection.size();
    }

    @Override
    public boolean contains(final Object o) {
        return collection.contains(o);
    }

    /**
     * Views such as a map's values cannot be serialized themselves, so a copy is written instead.
     */
    private Object writeReplace() {
        return collection instanceof Serializable ? this : new ImmutableCollectionImpl<>(new ArrayList<>(collection));
    }
}
