/*
 * Holds a top-device aggregation result: the device beans passed at construction, plus NetFlow
 * entries that can be added afterwards. The time window goes to AbstractNFSystemTopResult.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Résultat d'une aggrégation sur le Top des périphériques
@SuppressWarnings("serial")
public class NFSystemTopInterfaceResult<T> extends AbstractNFSystemTopResult implements Serializable {
    private final List<NFSystemDeviceBean<T>> topSystemDeviceBeans;
    private List<NetFlowEntry> deviceEntries = new ArrayList<>();

    public NFSystemTopInterfaceResult(long startTime, long endTime, List<NFSystemDeviceBean<T>> topByteResult) {
        super(startTime, endTime);
        // The list is kept by reference, not copied, so the caller's later changes to it show in
        // getTopSystemDeviceBeans.
        this.topSystemDeviceBeans = topByteResult;
    }

    public List<NFSystemDeviceBean<T>> getTopSystemDeviceBeans() {
        return topSystemDeviceBeans;
    }

    public void addDeviceEntries(List<NetFlowEntry> deviceEntries) {
        // Entries are appended rather than replaced, so repeated calls add up in call order.
        this.deviceEntries.addAll(deviceEntries);
    }

    public List<NetFlowEntry> getDeviceEntires() {
        return deviceEntries;
    }
}
