/*
 * Orders beans ascending by flows, then by value's natural order, then by bytes; the long result
 * is reduced to -1, 0 or 1.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.util.Comparator;

public class NFSystemBeanFlowComparator<T extends Comparable<T>> implements Comparator<NFSystemBean<T>> {

    @Override
    public int compare(final NFSystemBean<T> o1, final NFSystemBean<T> o2) {
        long result = o1.getFlows() - o2.getFlows();

        if (result == 0) {
            result = o1.getValue().compareTo(o2.getValue());

            if (result == 0) {
                result = o1.getBytes() - o2.getBytes();
            }
        }

        return result < 0 ? -1 : (result == 0 ? 0 : 1);
    }

}
