/*
 * Abstract STP data listener that holds a device filter and a VLAN index filter, both fixed at
 * construction, and tests events against them in shouldHandleEvent. The no-argument constructor
 * leaves both filters empty, so every event passes. The other two constructors narrow the filters
 * to one serial and one VLAN, or to copies of the given sets. Subclasses supply dataFired.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * FILTER should be done on client side then server side.
 */
public abstract class StpDataListenerImpl implements StpDataListener {
    private final Set<DeviceSerial> deviceFilter;
    private final Set<Short> vlanIndexFilter;

    public StpDataListenerImpl() {
        this.deviceFilter = Collections.emptySet();
        this.vlanIndexFilter = Collections.emptySet();
    }

    /**
     * Set deviceSerial and vlan number that will be notified
     */
    public StpDataListenerImpl(DeviceSerial deviceSerial, short vlanId) {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceFilter = Collections.singleton(deviceSerial);
        this.vlanIndexFilter = Collections.singleton(vlanId);
    }

    public StpDataListenerImpl(Set<DeviceSerial> deviceFilter, Set<Short> vlanIndexFilter) {
        ValidationUtils.checkNull(deviceFilter);
        ValidationUtils.checkNull(vlanIndexFilter);
        // Copying each set before wrapping it keeps later edits to the caller's sets out of the
        // filter.
        this.deviceFilter = Collections.unmodifiableSet(new LinkedHashSet<>(deviceFilter));
        this.vlanIndexFilter = Collections.unmodifiableSet(new LinkedHashSet<>(vlanIndexFilter));
    }

    public Set<DeviceSerial> getDeviceFilter() {
        return deviceFilter;
    }

    public Set<Short> getVlanIndexFilter() {
        return vlanIndexFilter;
    }

    /**
     * An empty filter passes anything. Otherwise the event's serial must be in the device filter,
     * and the event must share a VLAN index with the VLAN filter, so a filter of {10} passes an
     * event with indexes {5, 10}.
     */
    public boolean shouldHandleEvent(DeviceDataEvent<StpDeviceDataDto> event) {
        return (getDeviceFilter().isEmpty() || getDeviceFilter().contains(event.getDeviceSerial())) &&
                (getVlanIndexFilter().isEmpty() || CollectionUtils.setIntersects(new Collection[]{vlanIndexFilter, event.getData().getVlanIndexes()}));
    }

}
