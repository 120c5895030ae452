/*
 * A Map that also accepts a new capacity through resize.
 */
package com.melritix.commons.collection;

import java.util.Map;

public interface CacheMap<K,V> extends Map<K,V>
    {
    void resize(
                int     newCapacity
                );
    }
