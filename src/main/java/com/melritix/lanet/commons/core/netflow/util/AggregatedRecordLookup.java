/*
 * Read side of a lookup that maps a key source, or its key element list, to aggregated values.
 */
package com.melritix.lanet.commons.core.netflow.util;

import java.util.Iterator;
import java.util.List;

public interface AggregatedRecordLookup<K, E, A> {
    interface KeyGenerator<E> {
        Iterator<List<E>> getKeyIterator(List<E> rootKeyElements);
    }

    List<A> get(K keySource);

    List<A> get(List<E> keyElements);


}
