package com.melritix.epic.impl.util;

/**
 * A function that may throw; used as the loader of a {@link LookupCache}.
 *
 * @param <K> the argument type
 * @param <V> the result type
 */
@FunctionalInterface
public interface XF<K, V> {

    V f(K k) throws Exception;
}
