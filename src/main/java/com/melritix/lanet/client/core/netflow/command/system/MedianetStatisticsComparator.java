/*
 * Orders MedianetStatistics records by a fixed chain of keys, each consulted only when all earlier
 * ones tie: forwarding status, end of the last-switched range, end of the first-switched range,
 * data-direction ordinal, then the mapped in- and out-interface strings. Fields such as ssrc or
 * the bit rates take no part, so records differing only there compare as 0.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import java.util.Comparator;

public class MedianetStatisticsComparator implements Comparator<MedianetStatistics> {

    @Override
    public int compare(MedianetStatistics o1, MedianetStatistics o2) {
        // Sort by forwarding status first, then by last switched, first switched, data direction, in interface and out interface values.
        if ((o1.getForwardingStatus() != null) && (o2.getForwardingStatus() != null) && (!o1.getForwardingStatus().equals(o2.getForwardingStatus()))) {
            // Both statuses present and different: plain String order, so "alpha" sorts before
            // "beta".
            return o1.getForwardingStatus().compareTo(o2.getForwardingStatus());
        }
        // A null status sorts before any non-null one; two nulls fall through to the time keys.
        if ((o1.getForwardingStatus() != null) && (o2.getForwardingStatus() == null)) {
            return 1;
        }
        if ((o1.getForwardingStatus() == null) && (o2.getForwardingStatus() != null)) {
            return -1;
        }

        // Only getEnd() of each range is compared, ascending: ends 1000 and 2000 give -1.
        if (o1.getLastSwitchedRange().getEnd() < o2.getLastSwitchedRange().getEnd()) {
            return -1;
        }
        if (o1.getLastSwitchedRange().getEnd() > o2.getLastSwitchedRange().getEnd()) {
            return 1;
        }

        if (o1.getFirstSwitchedRange().getEnd() < o2.getFirstSwitchedRange().getEnd()) {
            return -1;
        }
        if (o1.getFirstSwitchedRange().getEnd() > o2.getFirstSwitchedRange().getEnd()) {
            return 1;
        }

        // Direction ties are broken by the enum's declaration order.
        if (o1.getDataDirection().ordinal() < o2.getDataDirection().ordinal()) {
            return -1;
        }
        if (o1.getDataDirection().ordinal() > o2.getDataDirection().ordinal()) {
            return 1;
        }

        final String inInterface1 = o1.getInInterface().getMappedObjectValue();
        final String inInterface2 = o2.getInInterface().getMappedObjectValue();
        // Interfaces compare by their mapped string values, in lexicographic order.
        int compareResult = inInterface1.compareTo(inInterface2);
        if (compareResult != 0) {
            return compareResult;
        }

        final String outInterface1 = o1.getOutInterface().getMappedObjectValue();
        final String outInterface2 = o2.getOutInterface().getMappedObjectValue();
        compareResult = outInterface1.compareTo(outInterface2);
        return compareResult;
    }
}
