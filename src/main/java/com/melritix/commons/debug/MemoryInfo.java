/*
 * Computes the heap's maximum size once, when the class is initialised, by adding up the maximum
 * of each heap memory pool reported by the JVM's management beans.
 */
package com.melritix.commons.debug;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

/**
 * Exposes information about the memory in the current JVM process.
 */
public final class MemoryInfo {

    private static final String SURVIVOR_SPACE = "survivor space";

    public static final long MAX_HEAP_SIZE = getMaxHeapSize();

    private MemoryInfo() {}

    private static long getMaxHeapSize() {
        long maxHeapSize = 0L;
        for (MemoryPoolMXBean mp : ManagementFactory.getMemoryPoolMXBeans()) {
            if (mp.getType() == MemoryType.HEAP) {
                long max = mp.getUsage().getMax();
                // A negative maximum means the pool has no defined limit, so it adds nothing. If
                // every pool is like that, the result is 0.
                if (max < 0) {
                    continue;
                }
                maxHeapSize += max;

                // A pool whose name contains "survivor space" counts twice; a 10 MB survivor pool
                // adds 20 MB.
                if (mp.getName().toLowerCase().contains(SURVIVOR_SPACE)) {
                    maxHeapSize += max;
                }
            }
        }
        return maxHeapSize;
    }
}
