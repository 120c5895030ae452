/*
 * Sorts NFSystemDeviceBean entries in ascending order of byte count, breaking ties on flow count.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.util.Comparator;

// Permet le tri d'un Top System par nombre d'octets
public class NFSystemDeviceBeanBytesComparator<T> implements Comparator<NFSystemDeviceBean<T>> {
    @Override
    public int compare(NFSystemDeviceBean<T> o1, NFSystemDeviceBean<T> o2) {
        int result = (new Long(o1.getBytes())).compareTo(o2.getBytes());
        // When byte counts are equal, for example 500 and 500, flows decide, so a bean with 3
        // flows sorts before one with 7.
        if (result == 0) {
            result = (new Long(o1.getFlows())).compareTo(o2.getFlows());
        }
        return result;
    }
}
