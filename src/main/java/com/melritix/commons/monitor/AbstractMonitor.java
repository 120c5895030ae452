/*
 * Keeps the registered probes and an id counter for subclasses that notify them; null probes are
 * rejected with IllegalArgumentException.
 */
package com.melritix.commons.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractMonitor<P extends Probe> implements Monitor<P> {

    /**
     * Duplicates are allowed: adding a probe twice notifies it twice, and remove drops only one
     * occurrence.
     */
    protected final List<P> probes = new CopyOnWriteArrayList<P>();
    protected final AtomicLong nextId = new AtomicLong(1);

    @Override
    public void addProbe(P probe) {
        if (probe == null) {
            throw new IllegalArgumentException("probe is null");
        }
        probes.add(probe);
    }

    @Override
    public void removeProbe(P probe) {
        if (probe == null) {
            throw new IllegalArgumentException("probe is null");
        }
        probes.remove(probe);
    }

}
