/*
 * Rows that can be read in try-with-resources; the close override declares no checked exception,
 * so callers need not catch one.
 */
package com.melritix.lanet.server.core.nfstore;

public interface NFStoreIterable<E> extends Iterable<E>, AutoCloseable {

    @Override
    void close();
}
