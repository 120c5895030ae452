package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.LinkedList;
import java.util.List;

/**
 * Stores all the values of {@link NetFlowEntry}s, limited to N.
 *
 * @see {@link #put(NetFlowEntry)} for storing NetFlow Entries
 * @see {@link #getEntries()} for retrieving the List of NetFlow Entries
 *
 */
class LastNContainer {
    private final LinkedList<NetFlowEntry> entryList;

    private final int maxValues;
    private long putCounts;

    /**
     * Constructor
     *
     * @param maxValues
     *     The number of most recent values to keep
     */
    public LastNContainer(int maxValues) {
        this.entryList = new LinkedList<NetFlowEntry>();
        this.maxValues = maxValues;
    }

    /**
     * Puts the {@link NetFlowEntry} into the container. If the size of the container goes above N, resizes to N by
     * removing the oldest NetFlowEntry.
     */
    void put(NetFlowEntry entry) {
        // This counts every put, including entries that were later dropped, so it can be larger
        // than the list size.
        this.putCounts++;

        // The newest entry is stored at the head. Each put adds exactly one entry, so removing one
        // from the tail is enough to keep the size at maxValues. For example, with maxValues 3,
        // the fourth put drops the first entry.
        this.entryList.addFirst(entry);
        if (this.entryList.size() == this.maxValues + 1) {
            this.entryList.removeLast();
        }
    }

    /**
     * This returns the internal list itself, newest first, so later puts show up in it.
     */
    List<NetFlowEntry> getEntries() {
        return this.entryList;
    }

    public long getPutCounts() {
        return putCounts;
    }
}
