package com.melritix.commons.collection;

import java.util.Iterator;

public interface ResourceIterator<E> extends Iterator<E>, AutoCloseable {

    /**
     * Disposes of the underlying resource, if any.
     */
    void dispose();

    boolean isDisposed();

    /**
     * Declared without checked exceptions, so try-with-resources needs no catch.
     */
    @Override
    void close();

}
