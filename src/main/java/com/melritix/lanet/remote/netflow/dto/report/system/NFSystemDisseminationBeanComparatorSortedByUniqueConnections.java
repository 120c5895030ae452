/*
 * Sorts NFSystemDisseminationBean entries in ascending order of unique connections, then by flow
 * count when those are equal.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.util.Comparator;

// Permet le tri d'un Top System par nombre de connexions uniques
public class NFSystemDisseminationBeanComparatorSortedByUniqueConnections implements Comparator<NFSystemDisseminationBean> {
    @Override
    public int compare(NFSystemDisseminationBean o1, NFSystemDisseminationBean o2) {
        int result = (new Long(o1.getUniqueConnections())).compareTo(o2.getUniqueConnections());
        // For example, with 5 unique connections each, a bean with 12 flows sorts before one with
        // 20.
        if (result == 0) {
            result = (new Long(o1.getFlows())).compareTo(o2.getFlows());
        }
        return result;
    }
}
