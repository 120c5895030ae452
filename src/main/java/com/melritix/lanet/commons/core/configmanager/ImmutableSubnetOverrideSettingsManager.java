/*
 * Keeps the mutable, lock-guarded working copy of subnet override settings and hands out immutable
 * snapshots of it. Each mutator takes DATA_LOCK, compares the new state with the old, updates the
 * flag or map, and clears the cached snapshot only when something changed, reporting that through
 * its return value. getSubnetOverrideSettings rebuilds an ImmutableSubnetOverrideSettings under
 * the same lock when the cache is empty, so callers between changes share one snapshot object.
 * Per-device interface sets are stored as ImmutableSet values and replaced whole rather than
 * edited.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ImmutableSubnetOverrideSettingsManager implements SubnetOverrideSettingsManager {
    /**
     * Single monitor for the flag, the map and the snapshot rebuild; every method reads or writes
     * the flag and map only while holding it.
     */
    private final Object DATA_LOCK = new Object();

    @GuardedBy("DATA_LOCK")
    private boolean enableGlobalOverride = false;
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap;

    /**
     * Cached snapshot where null means it must be rebuilt; each mutator nulls it after a change so
     * the next getSubnetOverrideSettings call sees the new state.
     */
    private volatile ImmutableSubnetOverrideSettings immutableSettings = null;

    public ImmutableSubnetOverrideSettingsManager() {
        subnetOverrideInterfacesMap = new HashMap<DeviceSerial, ImmutableSet<InterfaceId>>();
    }

    public ImmutableSubnetOverrideSettingsManager(SubnetOverrideSettings subnetOverrideSettings) {
        ValidationUtils.checkNull(subnetOverrideSettings);
        enableGlobalOverride = subnetOverrideSettings.isGlobalSubnetOverrideEnabled();
        // The map is copied into a new HashMap, so later changes made through this manager do not
        // write into the settings object passed in.
        subnetOverrideInterfacesMap = new HashMap<DeviceSerial, ImmutableSet<InterfaceId>>(subnetOverrideSettings.getSubnetOverrideInterfacesMap());
    }

    @Override
    public boolean setGlobalSubnetOverride(boolean enable) {
        synchronized (DATA_LOCK) {
            // The flag is written even when unchanged, but only a real change clears the snapshot
            // and returns true.
            boolean isChanged = enableGlobalOverride != enable;
            enableGlobalOverride = enable;
            if (isChanged) {
                immutableSettings = null;
            }
            return isChanged;
        }
    }

    @Override
    public Set<DeviceSerial> setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfacesMap) {
        ValidationUtils.checkNull(subnetOverrideInterfacesMap);
        Set<DeviceSerial> changedDevices = new HashSet<DeviceSerial>();

        // Example: holding {A:{a1}, B:{b1}} and given {A:{a1}, C:{c1}}, A matches and is stored
        // again without counting as a change, B is dropped and C is added, so the result is {B, C}
        // and the snapshot is cleared.
        synchronized (DATA_LOCK) {
            // Common Devices
            Set<DeviceSerial> sameDevices = CollectionUtils.setIntersection(this.subnetOverrideInterfacesMap.keySet(), subnetOverrideInterfacesMap.keySet());
            for (DeviceSerial device : sameDevices) {
                ImmutableSet<InterfaceId> previousInterfaces = this.subnetOverrideInterfacesMap.get(device);
                Set<InterfaceId> newInterfaces = subnetOverrideInterfacesMap.get(device);
                if (!Objects.equals(previousInterfaces, newInterfaces)) {
                    changedDevices.add(device);
                }
                this.subnetOverrideInterfacesMap.put(device, CollectionUtils.toImmutableSet(newInterfaces));
            }
            // Removed Devices
            Set<DeviceSerial> removedDevices = CollectionUtils.setDifference(this.subnetOverrideInterfacesMap.keySet(), subnetOverrideInterfacesMap.keySet());
            for (DeviceSerial removedDevice : removedDevices) {
                this.subnetOverrideInterfacesMap.remove(removedDevice);
                changedDevices.add(removedDevice);
            }
            // Added Devices
            Set<DeviceSerial> addedDevices = CollectionUtils.setDifference(subnetOverrideInterfacesMap.keySet(), this.subnetOverrideInterfacesMap.keySet());
            for (DeviceSerial addedDevice : addedDevices) {
                changedDevices.add(addedDevice);
                Set<InterfaceId> interfaces = subnetOverrideInterfacesMap.get(addedDevice);
                this.subnetOverrideInterfacesMap.put(addedDevice, CollectionUtils.toImmutableSet(interfaces));
            }
            if (!changedDevices.isEmpty()) {
                immutableSettings = null;
            }
        }
        return changedDevices;
    }

    @Override
    public boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaces) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaces);
        boolean isChanged = false;
        synchronized (DATA_LOCK) {
            ImmutableSet<InterfaceId> previousInterfaces = subnetOverrideInterfacesMap.get(deviceSerial);
            // A device with no entry has a null previous set, so any given set, even an empty one,
            // counts as a change and creates an entry.
            isChanged = !Objects.equals(previousInterfaces, interfaces);
            if (isChanged) {
                subnetOverrideInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableSet(interfaces));
                immutableSettings = null;
            }
        }
        return isChanged;
    }

    @Override
    public boolean addSubnetOverrideInterface(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);
        boolean isChanged = false;
        // The device key comes from the interface id itself, so the interface is filed under its
        // own device.
        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        synchronized (DATA_LOCK) {
            ImmutableSet<InterfaceId> existingInterfaces = subnetOverrideInterfacesMap.get(deviceSerial);
            Set<InterfaceId> updatedInterfaces;

            if (existingInterfaces != null) {
                // The held immutable set is copied into a HashSet to add to it; add returning
                // false means the interface was already there and nothing is stored.
                updatedInterfaces = new HashSet<InterfaceId>(existingInterfaces);
                isChanged = updatedInterfaces.add(interfaceId);
            } else {
                // With no entry for this device yet, the new one-interface set is always a change.
                isChanged = true;
                updatedInterfaces = new HashSet<InterfaceId>();
                updatedInterfaces.add(interfaceId);
            }
            if (isChanged) {
                subnetOverrideInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableSet(updatedInterfaces));
                immutableSettings = null;
            }
        }
        return isChanged;
    }

    @Override
    public boolean removeSubnetOverrideInterface(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);
        boolean isChanged = false;
        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        synchronized (DATA_LOCK) {
            ImmutableSet<InterfaceId> existingInterfaces = subnetOverrideInterfacesMap.get(deviceSerial);
            Set<InterfaceId> updatedInterfaces;

            // A missing or empty entry leaves nothing to remove, so the result stays false.
            if (existingInterfaces != null && !existingInterfaces.isEmpty()) {
                updatedInterfaces = new HashSet<InterfaceId>(existingInterfaces);
                isChanged = updatedInterfaces.remove(interfaceId);
                if (isChanged) {
                    // Removing the last interface stores an empty set instead of dropping the
                    // device key, so the device still appears in later snapshots.
                    subnetOverrideInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableSet(updatedInterfaces));
                    immutableSettings = null;
                }
            }
        }
        return isChanged;
    }

    @Override
    public ImmutableSubnetOverrideSettings getSubnetOverrideSettings() {
        synchronized (DATA_LOCK) {
            // The rebuild reads the flag and the map together under the lock, and repeated calls
            // with no change in between return the same object.
            if (immutableSettings == null) {
                immutableSettings = new ImmutableSubnetOverrideSettings(enableGlobalOverride, CollectionUtils.toImmutableMap(subnetOverrideInterfacesMap));
            }
            return immutableSettings;
        }
    }
}
