/*
 * Keeps a bounded selection of NetFlow entries ranked by a comparator, delegating to
 * DelayedSorterHashMap with its default window of 500 and one shared marker value for every key.
 */
package com.melritix.lanet.server.core.nfstore.query;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class EntrySorterMap<T extends NetFlowEntry> {

    final Object PRESENT = new Object();

    DelayedSorterHashMap<T, Object> sortedEntries;
    int capacity = 0;
    Comparator<T> comparator;

    public EntrySorterMap(Comparator<T> comparator, final int capacity) {

        this.capacity = capacity;
        this.comparator = comparator;

        sortedEntries = new DelayedSorterHashMap<T, Object>(this.comparator, this.capacity);
    }

    public void putEntry(T e) {

        sortedEntries.put(e, PRESENT);

    }

    public List<T> getValues() {

        // Keys reach the map only during this delayed filtering, so skipping the call would leave
        // the copied key set empty.
        sortedEntries.getValues();
        // The copy follows HashMap key order, not comparator order.
        return new LinkedList<T>(sortedEntries.keySet());
    }

    public int getSize() {
        return (sortedEntries.size());
    }

    public long getTotalIgnored() {
        return sortedEntries.getTotalIgnored();
    }

}
