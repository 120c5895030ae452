/*
 * Value holder summarising one analysis time page: its first and last NetFlowEntry, the entry
 * count, whether next and previous pages exist, and whether the page is cached.
 */
package com.melritix.lanet.client.core.netflow.model.topanalysis;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import net.jcip.annotations.Immutable;

@Immutable
public class TimePageState {
    private final NetFlowEntry firstEntry;
    private final NetFlowEntry lastEntry;
    private final long entryCount;
    private final boolean hasNext;
    private final boolean hasPrevious;
    private final boolean isCached;

    public TimePageState(final NetFlowEntry firstEntry, final NetFlowEntry lastEntry, final long entryCount, final boolean hasNext,
                         final boolean hasPrevious, final boolean isCached) {
        super();
        // Nothing is validated: the entries are stored by reference and may be null, and a
        // negative count is accepted as given.
        this.firstEntry = firstEntry;
        this.lastEntry = lastEntry;
        this.entryCount = entryCount;
        this.hasNext = hasNext;
        this.hasPrevious = hasPrevious;
        this.isCached = isCached;
    }

    public NetFlowEntry getFirstEntry() {
        return firstEntry;
    }

    public NetFlowEntry getLastEntry() {
        return lastEntry;
    }

    public long getEntryCount() {
        return entryCount;
    }

    public boolean isCached() {
        return isCached;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public boolean hasPrevious() {
        return hasPrevious;
    }

}
