/*
 * Immutable value that holds one batch of changes in four parts: devices added or updated,
 * interfaces added or updated per device, devices removed, and interfaces removed per device. The
 * constructor turns each null or empty argument into an empty collection, so every getter returns
 * non-null and each has check is a plain emptiness test. Nested interface maps are copied into
 * frozen builder maps. The top-level device map and the removed-device set are kept as passed.
 * Results compare by value, and the event that carries one is Serializable as well.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class HistoricalDeviceInfoStateChangeResult implements Serializable {
    private final Map<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap;
    /**
     * The outer key is the device serial and the inner key is the interface index. The inner maps
     * are the constructor's frozen copies.
     */
    private final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> addedOrUpdatedHistoricalInterfacesMap;
    private final Set<DeviceSerial> removedDevices;
    private final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedInterfacesMap;

    public HistoricalDeviceInfoStateChangeResult(ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap,
                                                 ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedOrUpdatedHistoricalInterfacesMap,
                                                 ImmutableSet<DeviceSerial> removedDevices,
                                                 ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedInterfacesMap) {
        // A null and an empty argument both end up as the same empty map, so results built from
        // either compare equal.
        if (addedOrUpdatedHistoricalDevicesMap == null || addedOrUpdatedHistoricalDevicesMap.isEmpty()) {
            this.addedOrUpdatedHistoricalDevicesMap = CollectionUtils.emptyImmutableMap();
        } else {
            this.addedOrUpdatedHistoricalDevicesMap = addedOrUpdatedHistoricalDevicesMap;
        }

        if (addedOrUpdatedHistoricalInterfacesMap == null || addedOrUpdatedHistoricalInterfacesMap.isEmpty()) {
            this.addedOrUpdatedHistoricalInterfacesMap = CollectionUtils.emptyImmutableMap();
        } else {
            // Each inner map is rebuilt through its own builder, so the stored values are the
            // copies, not the caller's maps.
            final ImmutableMapBuilder<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> addedOrUpdatedHistoricalInterfacesMapCopy = new ImmutableMapBuilder<>(true);
            for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> entry : addedOrUpdatedHistoricalInterfacesMap.entrySet()) {
                final DeviceSerial deviceSerial = entry.getKey();
                final Map<Long, HistoricalInterfaceInfo> deviceInterfaces = entry.getValue();
                final ImmutableMapBuilder<Long, HistoricalInterfaceInfo> deviceInterfacesCopy = new ImmutableMapBuilder<>(true);
                // A device with an empty inner map still gets an entry, so
                // hasAddedOrUpdatedInterfaces is true even if every listed device has no
                // interfaces.
                deviceInterfacesCopy.putAll(deviceInterfaces);
                addedOrUpdatedHistoricalInterfacesMapCopy.put(deviceSerial, deviceInterfacesCopy.freeze());
            }
            this.addedOrUpdatedHistoricalInterfacesMap = addedOrUpdatedHistoricalInterfacesMapCopy.freeze();
        }

        if (removedDevices == null || removedDevices.isEmpty()) {
            this.removedDevices = CollectionUtils.emptyImmutableSet();
        } else {
            this.removedDevices = removedDevices;
        }

        if (removedInterfacesMap == null || removedInterfacesMap.isEmpty()) {
            this.removedInterfacesMap = CollectionUtils.emptyImmutableMap();
        } else {
            final ImmutableMapBuilder<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedInterfacesMapCopy = new ImmutableMapBuilder<>(true);
            for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> entry : removedInterfacesMap.entrySet()) {
                final DeviceSerial deviceSerial = entry.getKey();
                final Map<Long, HistoricalInterfaceInfo> interfacesMap = entry.getValue();
                // Uses the same per-device copying as the added-interfaces branch, with a raw
                // builder type.
                final ImmutableMapBuilder interfaceMapCopy = new ImmutableMapBuilder(true);
                interfaceMapCopy.putAll(interfacesMap);
                removedInterfacesMapCopy.put(deviceSerial, interfaceMapCopy.freeze());
            }
            this.removedInterfacesMap = removedInterfacesMapCopy.freeze();
        }
    }

    /**
     * True only when all four parts are empty. For example, a result holding a single removed
     * device is not empty, and stateChanged forwards empty results to the cache anyway.
     */
    public boolean isEmpty() {
        return !hasAddedOrUpdatedDevices()
               && !hasRemovedDevices()
               && !hasAddedOrUpdatedInterfaces()
               && !hasRemovedInterfaces();
    }

    public boolean hasAddedOrUpdatedDevices() {
        return !this.addedOrUpdatedHistoricalDevicesMap.isEmpty();
    }

    public Map<DeviceSerial, HistoricalDeviceInfo2> getAddedOrUpdatedHistoricalDevicesMap() {
        return this.addedOrUpdatedHistoricalDevicesMap;
    }

    public boolean hasAddedOrUpdatedInterfaces() {
        return !this.addedOrUpdatedHistoricalInterfacesMap.isEmpty();
    }

    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAddedOrUpdatedHistoricalInterfacesMap() {
        return this.addedOrUpdatedHistoricalInterfacesMap;
    }

    public boolean hasRemovedDevices() {
        return !this.removedDevices.isEmpty();
    }

    public Set<DeviceSerial> getRemovedDevices() {
        return this.removedDevices;
    }

    public boolean hasRemovedInterfaces() {
        return !this.removedInterfacesMap.isEmpty();
    }

    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getRemovedInterfacesMap() {
        return this.removedInterfacesMap;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
               + "addedOrUpdatedHistoricalDevicesMap=" + getAddedOrUpdatedHistoricalDevicesMap()
               + ", removedDevices=" + getRemovedDevices()
               + ", addedOrUpdatedHistoricalInterfacesMap=" + getAddedOrUpdatedHistoricalInterfacesMap()
               + ", removedInterfacesMap=" + getRemovedInterfacesMap()
               + "]";
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares all four parts by value. Because the constructor normalises nulls, a result
        // built from all nulls equals one built from four empty collections.
        if (obj == this) return true;
        if (null == obj) return false;
        if (getClass() != obj.getClass()) return false;

        final HistoricalDeviceInfoStateChangeResult other = (HistoricalDeviceInfoStateChangeResult) obj;

        return getAddedOrUpdatedHistoricalDevicesMap().equals(other.getAddedOrUpdatedHistoricalDevicesMap())
               && getRemovedDevices().equals(other.getRemovedDevices())
               && getAddedOrUpdatedHistoricalInterfacesMap().equals(other.getAddedOrUpdatedHistoricalInterfacesMap())
               && getRemovedInterfacesMap().equals(other.getRemovedInterfacesMap());
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, starting from 5 and multiplying by
        // 41 at each step, so equal results get equal hashes.
        int hash = 5;
        hash = 41 * hash + Objects.hashCode(this.addedOrUpdatedHistoricalDevicesMap);
        hash = 41 * hash + Objects.hashCode(this.addedOrUpdatedHistoricalInterfacesMap);
        hash = 41 * hash + Objects.hashCode(this.removedDevices);
        hash = 41 * hash + Objects.hashCode(this.removedInterfacesMap);
        return hash;
    }

}
