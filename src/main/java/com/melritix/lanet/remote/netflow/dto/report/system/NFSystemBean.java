/*
 * Holds one top value together with its byte and flow totals and a per-device breakdown keyed by
 * DeviceSerial. The comparators in this package order these beans by their totals.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Map;

public class NFSystemBean<T> implements Serializable {

    private final T value;
    private final long bytes;
    private final long flows;
    private final Map<DeviceSerial, NFSystemDeviceBean<T>> nFSystemDeviceBeanMap;

    public NFSystemBean(final T value, final long bytes, final long flows,
            final Map<DeviceSerial, NFSystemDeviceBean<T>> nFSystemDeviceBeanMap) {
        this.value = value;
        this.bytes = bytes;
        this.flows = flows;
        // The map is stored as given, not copied, so later changes by the caller show through
        // getNFSystemDeviceBeanMap.
        this.nFSystemDeviceBeanMap = nFSystemDeviceBeanMap;
    }

    public T getValue() {
        return value;
    }

    public long getBytes() {
        return bytes;
    }

    public long getFlows() {
        return flows;
    }

    public Map<DeviceSerial, NFSystemDeviceBean<T>> getNFSystemDeviceBeanMap() {
        return nFSystemDeviceBeanMap;
    }
}
