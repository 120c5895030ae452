/*
 * Orders NetFlow entries by ascending getTime(), using Long.compare so that large gaps cannot
 * overflow the way a subtraction would.
 */
package com.melritix.lanet.server.core.nfstore.query;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Comparator;

public class NetFlowEntryTimeComparator implements Comparator<NetFlowEntry> {

    @Override
    public int compare(final NetFlowEntry o1,
            final NetFlowEntry o2) {
        return Long.compare(o1.getTime(), o2.getTime());
    }
}
