/*
 * Carries the outcome of a sorted read: an owned entry list plus counts of filtered and unfiltered
 * records read.
 */
package com.melritix.lanet.server.core.nfstore.query;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.List;

public class SortedReadResult {
    private final List<NetFlowEntry> entryList = new ArrayList<>();
    private long totalFilteredReads;
    private long totalUnfilteredReads;


    /**
     * Clears and then copies, so each call replaces the contents rather than appending, and later
     * changes to the argument do not affect this result.
     */
    public void setEntryList(final List<NetFlowEntry> collection) {
        this.entryList.clear();
        this.entryList.addAll(collection);
    }

    public void setTotalUnfilteredRawDataRead(final long totalUnfilteredRawDataRead) {
        this.totalUnfilteredReads = totalUnfilteredRawDataRead;
    }

    public void setTotalFilteredDataRead(final long totalFiltered) {
        this.totalFilteredReads = totalFiltered;
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<NetFlowEntry> getEntryList() {
        return entryList;
    }

    public long getTotalUnfilteredRawDataRead() {
        return totalUnfilteredReads;
    }

    public long getTotalFilteredDataRead() {

        return totalFilteredReads;
    }

}
