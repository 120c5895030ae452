/*
 * Thread-safe counter whose reported values wrap into 0 to modulo-1; with modulo 3, successive
 * increments return 1, 2, 0, 1.
 */
package com.melritix.commons.concurrent;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicModuloCounter
{
    private final AtomicLong counter = new AtomicLong();
    private final long modulo;

    public AtomicModuloCounter(long modulo)
    {
        if (modulo <= 0)
        {
            throw new IllegalArgumentException("modulo must be greater than zero");
        }
        this.modulo = modulo;
    }

    public long get()
    {
        // Only the reported value wraps; the underlying long keeps growing.
        return counter.get() % modulo;
    }

    public long incrementAndGet()
    {
        return counter.incrementAndGet() % modulo;
    }
}
