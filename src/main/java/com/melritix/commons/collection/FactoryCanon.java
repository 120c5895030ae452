/*
 * Yields one shared value per equal supplier, built from that supplier on first request;
 * implementations are marked thread-safe.
 */
package com.melritix.commons.collection;

import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface FactoryCanon<T,F extends Supplier<T>>
    {
    T get(
                F                               factory
                );
    }
