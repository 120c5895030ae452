package com.melritix.commons.collection;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link ImmutableSet} over a set that nothing else changes any more. Iteration follows the order of
 * the wrapped set.
 *
 * @param <E> the type of the elements of this set
 */
@Immutable
final class ImmutableSetImpl<E> extends AbstractSet<E> implements ImmutableSet<E>, Serializable {

    private static final long serialVersionUID = 1L;

    static final ImmutableSetImpl<Object> EMPTY = new ImmutableSetImpl<>(Collections.emptySet());

    private final Set<E> set;

    /**
     * The set is taken over as it is, so the caller must not keep a way to change it.
     */
    ImmutableSetImpl(final Set<E> set) {
        this.set = set;
    }

    @Override
    public Iterator<E> iterator() {
        return new UnmodifiableIterator<>(set.iterator());
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean contains(final Object o) {
        return set.contains(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return set.containsAll(c);
    }

    /**
     * Views such as a map's key set cannot be serialized themselves, so a copy is written instead.
     */
    private Object writeReplace() {
        return set instanceof Serializable ? this : new ImmutableSetImpl<>(new LinkedHashSet<>(set));
    }
}
