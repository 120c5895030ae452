package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Iterator;

/**
 * An iterator that returns only filtered netflow entries. Also keeps track of the number of filtered out netflow entries.
 * 
 */
public interface FilteredNetFlowEntryIterator extends Iterator<NetFlowEntry> {

    /**
     * Number of entries the filter rejected so far. It grows as hasNext reads ahead.
     */
    public long getSkipCount();

}
