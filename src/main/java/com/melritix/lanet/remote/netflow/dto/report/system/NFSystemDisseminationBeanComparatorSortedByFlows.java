/*
 * Sorts NFSystemDisseminationBean entries in ascending order of flow count, then by unique
 * connections when flow counts are equal.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.util.Comparator;

// Permet le tri d'un Top System par nombre de flux
public class NFSystemDisseminationBeanComparatorSortedByFlows implements Comparator<NFSystemDisseminationBean> {
    @Override
    public int compare(NFSystemDisseminationBean o1, NFSystemDisseminationBean o2) {
        int result = (new Long(o1.getFlows())).compareTo(o2.getFlows());
        // For example, with 10 flows each, a bean with 4 unique connections sorts before one with
        // 9.
        if (result == 0) {
            result = (new Long(o1.getUniqueConnections())).compareTo(o2.getUniqueConnections());
        }
        return result;
    }
}
