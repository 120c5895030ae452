/*
 * Gathers setup details for historical views, keyed by device serial string: one map from serial
 * to device name and one from serial to a pair of dates. Lookups use HashMap.get and return null
 * for an unknown serial. The add methods use put, so a repeated serial replaces its earlier entry.
 * Setters swap in the caller's map itself, so later add calls write into that map.
 */
package com.melritix.lanet.commons.remote.dto.ipsla.historical;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.remote.request.Result;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IpslaHistoricalSetupDto implements Result {

    private Map<String, String> deviceSerialNameMap = new HashMap<>();
    /**
     * Each value is an ImmutablePair of two Dates, stored per serial string.
     */
    private Map<String, ImmutablePair<Date, Date>> deviceDataRangeMap = new HashMap<>();
    private boolean cancelled = false;

    public Map<String, String> getDeviceSerialNameMap() {
        return deviceSerialNameMap;
    }

    public String getDeviceName(String serial) { return deviceSerialNameMap.get(serial); }

    public void setDeviceSerialNameMap(Map<String, String> deviceSerialNameMap) {
        this.deviceSerialNameMap = deviceSerialNameMap;
    }

    public void addDeviceSerialName(String serial, String deviceName) { this.deviceSerialNameMap.put(serial, deviceName); }

    public Map<String, ImmutablePair<Date, Date>> getDeviceDataRangeMap() {
        return deviceDataRangeMap;
    }

    /**
     * Returns null when the serial was never added.
     */
    public ImmutablePair<Date, Date> getDataRange(String serial) {
        return deviceDataRangeMap.get(serial);
    }

    public void setDeviceDataRangeMap(Map<String, ImmutablePair<Date, Date>> deviceDataRangeMap) {
        this.deviceDataRangeMap = deviceDataRangeMap;
    }

    /**
     * A second call with the same serial overwrites the first range.
     */
    public void addDataRange(String serial, ImmutablePair<Date, Date> dataRange) { this.deviceDataRangeMap.put(serial, dataRange); }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
