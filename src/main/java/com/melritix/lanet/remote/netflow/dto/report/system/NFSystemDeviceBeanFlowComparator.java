package com.melritix.lanet.remote.netflow.dto.report.system;

import java.util.Comparator;

// Permet le tri d'un Top System par nombre de flux
public class NFSystemDeviceBeanFlowComparator<T> implements Comparator<NFSystemDeviceBean<T>> {
    @Override
    public int compare(NFSystemDeviceBean<T> o1, NFSystemDeviceBean<T> o2) {
        // Ascending by flow count. Equal flow counts fall back to byte count, so 0 only when both
        // match.
        int result = (new Long(o1.getFlows())).compareTo(o2.getFlows());
        if (result == 0) {
            result = (new Long(o1.getBytes())).compareTo(o2.getBytes());
        }
        return result;
    }
}
