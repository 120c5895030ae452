/*
 * Returns a shared instance for a given value; implementations are marked thread-safe.
 */
package com.melritix.commons.collection;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface Canon<T>
    {
    T get( T t );
    }
