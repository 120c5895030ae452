/*
 * Iterable whose iterator is a ResourceIterator, so callers can dispose it.
 */
package com.melritix.commons.collection;

public interface ResourceIterable<E> extends Iterable<E> {

    @Override
    ResourceIterator<E> iterator();

}
