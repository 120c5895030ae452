/*
 * Pairs one aggregate FlexDataEntry with per-device entries keyed by DeviceSerial, for
 * serializable transfer.
 */
package com.melritix.lanet.commons.remote.dashboard.combined;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SystemFlexEntry implements Serializable {

    private FlexDataEntry aggregateEntry;
    private final Map<DeviceSerial, FlexDataEntry> deviceEntryMap = new HashMap<>();

    public SystemFlexEntry(FlexDataEntry aggregateEntry, Map<DeviceSerial, FlexDataEntry> deviceEntryMap) {
        this.aggregateEntry = aggregateEntry;
        // Entries are copied into the class's own map, so later changes to the caller's map don't
        // show here.
        this.deviceEntryMap.putAll(deviceEntryMap);
    }

    public SystemFlexEntry(FlexDataEntry aggregateEntry) {
        this.aggregateEntry = aggregateEntry;
    }

    public FlexDataEntry getAggregateEntry() {
        return aggregateEntry;
    }

    /**
     * Returns the internal map itself, so changes through it alter this entry.
     */
    public Map<DeviceSerial, FlexDataEntry> getNFSystemDeviceBeanMap() {
        return deviceEntryMap;
    }
}
