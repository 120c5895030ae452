/*
 * Holds a snapshot of historical device documents and each device's historical interface
 * documents, copied into immutable collections when it is built. getStateChangeResult turns that
 * snapshot into a change result in which every device and interface counts as added or updated and
 * nothing counts as removed. That result is built once, on first request, and cached in a volatile
 * field. equals and hashCode compare only the two collections, never the cached result.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangeResult;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Contains two collections (HistoricalDeviceInfo2 and HistoricalInterfaceInfo) from the historical device info document
 */
@Immutable
public class HistoricalDeviceInfoStateDto implements Serializable {
    /*
     * List of historical device info documents
     */
    private final List<HistoricalDeviceInfo2> historicalDevices;
    /*
     * Mapping of device serial to historical interface info documents.
     */
    private final Map<DeviceSerial, List<HistoricalInterfaceInfo>> deviceToHistoricalInterfacesMap;
    /*
     * Lazily built change result describing the contained historical devices and interfaces
     */
    private volatile HistoricalDeviceInfoStateChangeResult stateChangeResult = null;

    /**
     * The parameters are already immutable types, yet both are copied again: the list through
     * toImmutableList, and the map entry by entry, so every inner list is copied too.
     */
    public HistoricalDeviceInfoStateDto(ImmutableList<HistoricalDeviceInfo2> historicalDevices, ImmutableMap<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>> deviceToHistoricalInterfacesMap) {
        ValidationUtils.checkNull(historicalDevices);
        ValidationUtils.checkNull(deviceToHistoricalInterfacesMap);
        // Create a local immutable copy of historicalDevices
        this.historicalDevices = CollectionUtils.toImmutableList(historicalDevices);
        // Create a new immutable map (defensive copy)
        final ImmutableMapBuilder<DeviceSerial, List<HistoricalInterfaceInfo>> deviceToHistoricalInterfacesMapCopy = new ImmutableMapBuilder<>(true);
        // Iterate over each device in the map
        for (final Map.Entry<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>> deviceEntry : deviceToHistoricalInterfacesMap.entrySet()) {
            // Add defensive copy of historical interface info document
            final DeviceSerial deviceSerial = deviceEntry.getKey();
            final ImmutableList<HistoricalInterfaceInfo> interfaces = deviceEntry.getValue();
            deviceToHistoricalInterfacesMapCopy.put(deviceSerial, CollectionUtils.toImmutableList(interfaces));
        }

        // The frozen map is stored under the wider Map and List types, so callers see plain
        // collection interfaces.
        this.deviceToHistoricalInterfacesMap = deviceToHistoricalInterfacesMapCopy.freeze();
    }

    public boolean hasHistoricalDevices() {
        return !historicalDevices.isEmpty();
    }

    public List<HistoricalDeviceInfo2> getHistoricalDevices() {
        return this.historicalDevices;
    }

    public boolean hasHistoricalInterfaces() {
        return !deviceToHistoricalInterfacesMap.isEmpty();
    }

    public Map<DeviceSerial, List<HistoricalInterfaceInfo>> getDeviceToHistoricalInterfacesMap() {
        return this.deviceToHistoricalInterfacesMap;
    }

    /**
     * Each device is keyed by its serial, and each device's interfaces are keyed by interface
     * index. Both removed collections are left empty, because the snapshot is a full state rather
     * than a delta. Example: two devices, one of which has interfaces with indexes 1 and 2, give
     * two device entries, one map {1, 2} and no removals.
     */
    public HistoricalDeviceInfoStateChangeResult getStateChangeResult() {
        // Two threads can both see null and each build a result. Both build from the same final
        // fields, and whichever result is written last is kept. The volatile field makes that
        // finished object visible to other threads.
        if (stateChangeResult == null) {
            final ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap = new ImmutableMapBuilder<>(true);
            
            if (hasHistoricalDevices()) {
                for (final HistoricalDeviceInfo2 historicalDevice : historicalDevices) {
                    final DeviceSerial deviceSerial = historicalDevice.getDeviceSerial();
                    addedOrUpdatedHistoricalDevicesMap.put(deviceSerial, historicalDevice);
                }
            }
            
            final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedOrUpdatedHistoricalInterfacesMap = new ImmutableMapBuilder<>(true);
            
            if (hasHistoricalInterfaces()) {
                for (final Map.Entry<DeviceSerial, List<HistoricalInterfaceInfo>> entry : deviceToHistoricalInterfacesMap.entrySet()) {
                    final DeviceSerial deviceSerial = entry.getKey();
                    final List<HistoricalInterfaceInfo> interfaces = entry.getValue();
                    final ImmutableMapBuilder<Long, HistoricalInterfaceInfo> ifIndexToInfoMap = new ImmutableMapBuilder<>(true);
                    
                    for (HistoricalInterfaceInfo historicalInterface : interfaces) {
                        // The long index is boxed to Long when used as the key of the inner map.
                        final long ifIndex = historicalInterface.getInterfaceIndex();
                        ifIndexToInfoMap.put(ifIndex, historicalInterface);
                    }
                    
                    addedOrUpdatedHistoricalInterfacesMap.put(deviceSerial, ifIndexToInfoMap.freeze());
                }
            }
            
            // Nothing can count as removed, because this object carries no earlier state to
            // compare against.
            final ImmutableSet<DeviceSerial> removedDevices = CollectionUtils.emptyImmutableSet();
            final ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedInterfacesMap = CollectionUtils.emptyImmutableMap();
            stateChangeResult = new HistoricalDeviceInfoStateChangeResult(addedOrUpdatedHistoricalDevicesMap.freeze(),
                    addedOrUpdatedHistoricalInterfacesMap.freeze(), removedDevices, removedInterfacesMap);
        }
        
        return stateChangeResult;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[historicalDevices=" + getHistoricalDevices() + ", deviceToHistoricalInterfacesMap=" + getDeviceToHistoricalInterfacesMap() + "]";
    }

    /**
     * Only the two collections take part in equality. The cached change result is derived from
     * them, so leaving it out keeps two equal snapshots equal whether or not one has built its
     * result.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null || getClass() != obj.getClass())
            return false;
        else {
            final HistoricalDeviceInfoStateDto other = (HistoricalDeviceInfoStateDto) obj;
            return getHistoricalDevices().equals(other.getHistoricalDevices()) &&
                    getDeviceToHistoricalInterfacesMap().equals(other.getDeviceToHistoricalInterfacesMap());
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.historicalDevices);
        hash = 37 * hash + Objects.hashCode(this.deviceToHistoricalInterfacesMap);
        return hash;
    }

}
