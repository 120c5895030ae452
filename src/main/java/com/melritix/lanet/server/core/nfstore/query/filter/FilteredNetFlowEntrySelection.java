/*
 * Wraps a source of flow entries so that iteration yields only those the given filter accepts,
 * after it rewrites each entry's input and output interface indexes from the interface map. The
 * constructor converts the interface map once into int-keyed maps, and every iterator from this
 * selection shares them. Each iterator() call starts a new pass over the source and keeps its own
 * skip count.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.lanet.commons.core.devicestore.InterfaceInfoHelper;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *
 * An iterable filters the incoming netflow sourceIterable using a Filter. Returns only filtered netflow entries.
 */
public class FilteredNetFlowEntrySelection implements Iterable<NetFlowEntry> {

    private final Iterable<NetFlowEntry> select;
    private final Filter filter;
    private final InterfaceInfoMap interfaceInfoMap;
    private final OpenIntObjectHashMap interfaceInfoMapInt;
    private final OpenIntIntHashMap interfaceIpAddressesInt;

    public FilteredNetFlowEntrySelection(Iterable<NetFlowEntry> select, Filter filter, InterfaceInfoMap interfaceInfoMap) {
        this.select = select;
        this.filter = filter;
        this.interfaceInfoMap = interfaceInfoMap;
        this.interfaceInfoMapInt = InterfaceInfoHelper.converToIntInterfaceInfoMap(interfaceInfoMap);
        this.interfaceIpAddressesInt = InterfaceInfoHelper.getInterfaceIpAddressIntSet(interfaceInfoMap);
    }

    @Override
    public FilteredNetFlowEntryIterator iterator() {
        return new FilteredNetFlowEntryIteratorImpl(select, filter, interfaceInfoMapInt, interfaceIpAddressesInt);
    }

    /**
     * An iterator that returns only filtered netflow entries. Also keeps track of the number of filtered out netflow entries.
     */
    public class FilteredNetFlowEntryIteratorImpl implements FilteredNetFlowEntryIterator {

        private final Iterator<NetFlowEntry> toFilter;
        private final Filter filter;
        /**
         * Holds one accepted entry that hasNext() has read ahead; null means nothing is buffered.
         */
        private NetFlowEntry nextEntry = null;
        /**
         * Counts source entries the filter rejected; it is an int, widened to long by
         * getSkipCount().
         */
        private int skipCount = 0;
        private final OpenIntObjectHashMap interfaceInfoMapInt;
        private final OpenIntIntHashMap interfaceIpAddressesInt;

        private FilteredNetFlowEntryIteratorImpl(Iterable<NetFlowEntry> select, Filter filter, OpenIntObjectHashMap interfaceInfoMapInt, OpenIntIntHashMap interfaceIpAddressesInt) {
            this.toFilter = select.iterator();
            this.filter = filter;
            this.interfaceInfoMapInt = interfaceInfoMapInt;
            this.interfaceIpAddressesInt = interfaceIpAddressesInt;
        }

        @Override
        public boolean hasNext() {
            // Reads ahead until an entry is accepted or the source ends. When an entry is already
            // buffered the loop does not run, so repeated hasNext() calls consume nothing.
            while (toFilter.hasNext() && null == nextEntry) {
                final NetFlowEntry entry = toFilter.next();

                // Remapping happens only when the interface address set is non-empty and both
                // addresses are present with IPv4 values; any other entry keeps its indexes.
                if (!interfaceIpAddressesInt.isEmpty()
                        && (entry.getSrcIPAddress() != null) && (entry.getDstIPAddress() != null)
                        && (entry.getSrcIPAddress().getObjectValue().getIpv4Address() != null) && (entry.getDstIPAddress().getObjectValue().getIpv4Address() != null)) {
                    if (entry.getInputSnmp() != null) {
                        // The entry is changed in place before the filter runs, so the filter and
                        // every later consumer see the adjusted index. The source address is
                        // paired with the input index, and the destination address with the output
                        // index.
                        int adjustedSrcIfIndex = InterfaceInfoHelper.getInterfaceIndex(entry.getInputSnmp().getRawValue(), interfaceIpAddressesInt, interfaceInfoMapInt, entry.getSrcIPAddress().getObjectValue().getIpv4Address().getValue());
                        entry.setInputSnmp(adjustedSrcIfIndex);
                    }

                    if (entry.getOutSnmp() != null) {
                        int adjustedDstIfIndex = InterfaceInfoHelper.getInterfaceIndex(entry.getOutSnmp().getRawValue(), interfaceIpAddressesInt, interfaceInfoMapInt, entry.getDstIPAddress().getObjectValue().getIpv4Address().getValue());
                        entry.setOutputSnmp(adjustedDstIfIndex);
                    }
                }

                if (filter.accept(entry.getFlexDataRecord())) {
                    nextEntry = entry;
                } else {
                    skipCount++;
                }
            }

            return null != nextEntry;
        }

        @Override
        public NetFlowEntry next() {

            // Calls hasNext() to fill the buffer, then clears the buffer so the next call reads
            // further; once the source is exhausted it throws NoSuchElementException.
            if (hasNext()) {
                NetFlowEntry returnEntry = nextEntry;
                nextEntry = null;
                return returnEntry;
            }

            throw new NoSuchElementException();
        }

        @Override
        public long getSkipCount() {
            return skipCount;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }
}
