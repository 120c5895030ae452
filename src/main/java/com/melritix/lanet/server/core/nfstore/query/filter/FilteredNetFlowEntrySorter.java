/*
 * Drains one filtered selection into an EntrySorterMap bounded by max and reports the kept entries
 * together with read counts. cancel(), called from any thread, stops the loop between entries, and
 * call() then returns what was gathered so far.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.nfstore.query.EntrySorterMap;
import com.melritix.lanet.server.core.nfstore.query.NetFlowEntrySorter;
import com.melritix.lanet.server.core.nfstore.query.SortedReadResult;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task to sort netflow entries from an iterator. Returns the sorted netflow entries as well as additional information.
 */
public class FilteredNetFlowEntrySorter implements NetFlowEntrySorter {

    private final FilteredNetFlowEntrySelection entries;
    private final EntrySorterMap<NetFlowEntry> sorter;
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public FilteredNetFlowEntrySorter(FilteredNetFlowEntrySelection entries, Comparator<NetFlowEntry> compare, int max) {
        this.entries = entries;
        sorter = new EntrySorterMap<NetFlowEntry>(compare, max);
    }

    @Override
    public void cancel() {
        isCancelled.set(true);
    }

    @Override
    public SortedReadResult call() throws Exception {
        long count = 0;

        FilteredNetFlowEntryIterator iter = entries.iterator();

        while (iter.hasNext() && !isCancelled.get()) {

            NetFlowEntry entry = iter.next();

            sorter.putEntry(entry);
            count++;
        }

        SortedReadResult result = new SortedReadResult();

        result.setEntryList(sorter.getValues());
        // The raw total is the entries the selection passed plus those its filter skipped; for
        // example, 80 passed and 20 skipped give 100. The filtered total leaves out entries the
        // bounded sorter ignored.
        result.setTotalUnfilteredRawDataRead(count + iter.getSkipCount());
        result.setTotalFilteredDataRead(count - sorter.getTotalIgnored());

        return result;
    }
}
