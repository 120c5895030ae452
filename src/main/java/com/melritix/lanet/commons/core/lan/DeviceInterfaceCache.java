/*
 * Keeps an in-memory index of devices and their interfaces, so callers can find a device serial by
 * system or host name, an interface index by description or abbreviation, and every interface seen
 * with a given MAC address. Device names live in three maps under one lock, and interface entries
 * live in two maps under a second lock. addDeviceEntries replaces both halves for a serial,
 * removeDevice drops them, and clear empties all five maps. Each method takes one lock and
 * releases it before taking the other, so the two halves are updated one after the other rather
 * than together. Lookups return copies or newly built objects, never the cached maps themselves.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceAbbreviation;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

public class DeviceInterfaceCache {

    /**
     * Guards deviceIdMap and both name-to-serial maps; no method here holds it together with
     * DEVICE_INTERFACE_LOCK.
     */
    private final Object DEVICE_ID_LOCK = new Object();

    /**
     * One entry per serial with the names last registered; its names must stay mirrored in the two
     * reverse maps below, or name lookups go stale.
     */
    @GuardedBy("DEVICE_ID_LOCK")
    private final Map<DeviceSerial, DeviceIdEntry> deviceIdMap = new LinkedHashMap<>();

    /**
     * Holds sets rather than single serials because several devices may report the same name; a
     * set that becomes empty is removed from the map.
     */
    @GuardedBy("DEVICE_ID_LOCK")
    private final Map<String, Set<DeviceSerial>> systemNameToDeviceSerialMap = new HashMap<>();

    @GuardedBy("DEVICE_ID_LOCK")
    private final Map<String, Set<DeviceSerial>> hostNameToDeviceSerialsMap = new HashMap<>();

    /**
     * Guards the MAC map and the per-device ifIndex map, which must change together so every entry
     * in one is also in the other.
     */
    private final Object DEVICE_INTERFACE_LOCK = new Object();

    /**
     * Each MAC maps to every interface entry, across all devices, that reported it as its physical
     * address.
     */
    @GuardedBy("DEVICE_INTERFACE_LOCK")
    private final Map<MacAddress, Set<DeviceInterfaceEntry>> macAddressMap = new LinkedHashMap<>();

    /**
     * Per device, maps ifIndex to entry; the inner map is the one built in addDeviceEntries and is
     * handed out only as a copy.
     */
    @GuardedBy("DEVICE_INTERFACE_LOCK")
    private final Map<DeviceSerial, Map<Long, DeviceInterfaceEntry>> deviceIfIndexEntryMap = new HashMap<>();

    /**
     * The locks are taken one after the other, so a concurrent reader can briefly see names
     * cleared while interfaces are still present.
     */
    public void clear() {
        synchronized (DEVICE_ID_LOCK) {
            deviceIdMap.clear();
            systemNameToDeviceSerialMap.clear();
            hostNameToDeviceSerialsMap.clear();
        }

        synchronized (DEVICE_INTERFACE_LOCK) {
            macAddressMap.clear();
            deviceIfIndexEntryMap.clear();
        }
    }

    /**
     * Creates the set on the first use of a name; adding a serial that is already present changes
     * nothing because it is a set.
     */
    private void addToNameToDeviceSerialsMap(String name,
                                             DeviceSerial deviceSerial,
                                             Map<String, Set<DeviceSerial>> nameToDeviceSerialsMap) {
        Set<DeviceSerial> deviceSerials = nameToDeviceSerialsMap.get(name);
        if (deviceSerials == null) {
            deviceSerials = new LinkedHashSet<>();
            nameToDeviceSerialsMap.put(name, deviceSerials);
        }

        deviceSerials.add(deviceSerial);
    }

    /**
     * Replaces everything known about a device: first its names, then its interface entries.
     * Calling it again for the same serial first unlinks the old names and old MAC entries, so a
     * device whose host name changed is no longer found under the old name.
     */
    public void addDeviceEntries(DeviceSerial deviceSerial,
                                 String deviceSystemName,
                                 String deviceHostName,
                                 List<DeviceInterfaceEntry> entries) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceSystemName);
        ValidationUtils.checkEmptyString(deviceHostName);
        ValidationUtils.checkNull(entries);

        // add entry to cache
        {
            DeviceIdEntry deviceIdEntry = new DeviceIdEntry(deviceSerial, deviceSystemName, deviceHostName);

            synchronized (DEVICE_ID_LOCK) {
                // put returns the previous entry, whose names are dropped from the reverse maps
                // before the new ones are added; otherwise a lookup by the old name would still
                // find this serial.
                DeviceIdEntry oldDeviceIdEntry = deviceIdMap.put(deviceSerial, deviceIdEntry);
                if (oldDeviceIdEntry != null) {
                    removeFromNameToDeviceSerialsMap(oldDeviceIdEntry.getSystemName(), deviceSerial, systemNameToDeviceSerialMap);
                    removeFromNameToDeviceSerialsMap(oldDeviceIdEntry.getHostName(), deviceSerial, hostNameToDeviceSerialsMap);
                }
                addToNameToDeviceSerialsMap(deviceSystemName, deviceSerial, systemNameToDeviceSerialMap);
                addToNameToDeviceSerialsMap(deviceHostName, deviceSerial, hostNameToDeviceSerialsMap);
            }
        }
        // copy entries to avoid storing duplicated entries
        Set<DeviceInterfaceEntry> entriesCopy = new LinkedHashSet<>(entries);

        // group the entries by ifIndex
        Map<Long, DeviceInterfaceEntry> ifIndexMap = new LinkedHashMap<>();
        // A later entry with the same ifIndex overwrites an earlier one: for A (ifIndex 3)
        // followed by B (ifIndex 3), only B is kept, in A's position.
        for (DeviceInterfaceEntry entry : entriesCopy) {
            ifIndexMap.put(entry.getIfIndex(), entry);
        }

        // add device entries to cache
        {
            synchronized (DEVICE_INTERFACE_LOCK) {
                // delete the existing entries from mac address map
                {
                    // Removing the old per-device map inside the same locked block as storing the
                    // new one means readers never see both old and new entries.
                    Map<Long, DeviceInterfaceEntry> existingDeviceIfIndexEntryMap = deviceIfIndexEntryMap.remove(deviceSerial);
                    if (existingDeviceIfIndexEntryMap != null) {
                        for (DeviceInterfaceEntry existingEntry : existingDeviceIfIndexEntryMap.values()) {
                            // Each old entry is searched for under every MAC key, not only its own
                            // address, so the cost grows with old entries times MAC keys.
                            Iterator<Entry<MacAddress, Set<DeviceInterfaceEntry>>> iterator = macAddressMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Entry<MacAddress, Set<DeviceInterfaceEntry>> entry = iterator.next();

                                // remove entry from entry set
                                entry.getValue().remove(existingEntry);

                                // delete the mac address if the set is empty
                                if (entry.getValue().isEmpty()) {
                                    // Removing through the iterator avoids a
                                    // ConcurrentModificationException while the map is being
                                    // walked.
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }

                // store the new entries
                {
                    // The freshly built map is stored directly; getDeviceInterfaceIndexMap copies
                    // it before returning it.
                    deviceIfIndexEntryMap.put(deviceSerial, ifIndexMap);
                    for (DeviceInterfaceEntry entry : ifIndexMap.values()) {
                        MacAddress macAddress = entry.getIfPhysAddress();
                        Set<DeviceInterfaceEntry> entrySet = macAddressMap.get(macAddress);
                        if (entrySet == null) {
                            entrySet = new LinkedHashSet<>();
                            macAddressMap.put(macAddress, entrySet);
                        }

                        // Entries from different devices with the same MAC share one set, which is
                        // how one address can resolve to several interfaces.
                        entrySet.add(entry);
                    }
                }
            }
        }
    }

    /**
     * Inverse of addToNameToDeviceSerialsMap; a name that is not in the map is ignored.
     */
    private void removeFromNameToDeviceSerialsMap(String name, DeviceSerial deviceSerial, Map<String, Set<DeviceSerial>> nameToDeviceSerialsMap) {
        // check if there are devices with the given name
        Set<DeviceSerial> deviceSerials = nameToDeviceSerialsMap.get(name);
        if (deviceSerials != null) {
            // remove the device serial
            deviceSerials.remove(deviceSerial);

            // if the list is empty, remove the name entry from name map
            if (deviceSerials.isEmpty()) {
                nameToDeviceSerialsMap.remove(name);
            }
        }
    }

    /**
     * Drops a device's names and interface entries; a serial that is not cached leaves every map
     * unchanged.
     */
    public void removeDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        // remove from the deviceId map
        synchronized (DEVICE_ID_LOCK) {
            DeviceIdEntry deviceIdEntry = deviceIdMap.remove(deviceSerial);

            // The system name is located by scanning for the serial, and the scan stops at the
            // first set that contained it; the host name is instead taken from the stored entry
            // below.
            Iterator<Entry<String, Set<DeviceSerial>>> iterator = systemNameToDeviceSerialMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Set<DeviceSerial>> entry = iterator.next();
                Set<DeviceSerial> entryDeviceSerials = entry.getValue();

                if (entryDeviceSerials.remove(deviceSerial)) {
                    // keep the system name while other devices still use it
                    if (entryDeviceSerials.isEmpty()) {
                        iterator.remove();
                    }
                    break;
                }
            }

            // Without a stored entry the host name is unknown, so the host map is left as it is.
            if (deviceIdEntry != null) {
                String hostName = deviceIdEntry.getHostName();
                removeFromNameToDeviceSerialsMap(hostName, deviceSerial, hostNameToDeviceSerialsMap);
            }
        }

        // remove from the Mac mapping maps
        {
            synchronized (DEVICE_INTERFACE_LOCK) {
                // Same MAC cleanup as in addDeviceEntries, except that nothing new is stored
                // afterwards.
                Map<Long, DeviceInterfaceEntry> existingDeviceIfIndexEntryMap = deviceIfIndexEntryMap.remove(deviceSerial);
                if (existingDeviceIfIndexEntryMap != null) {
                    for (DeviceInterfaceEntry existingEntry : existingDeviceIfIndexEntryMap.values()) {
                        Iterator<Entry<MacAddress, Set<DeviceInterfaceEntry>>> iterator = macAddressMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Entry<MacAddress, Set<DeviceInterfaceEntry>> entry = iterator.next();

                            // remove entry from entry set
                            entry.getValue().remove(existingEntry);

                            // delete the mac address if the set is empty
                            if (entry.getValue().isEmpty()) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty set for an unknown MAC. Entries whose device has no name entry are skipped,
     * so the result can hold fewer entries than the cached set.
     */
    public Set<FullDeviceInterfaceEntry> getMacAddressDeviceInterfaceEntries(MacAddress macAddress) {
        ValidationUtils.checkNull(macAddress);

        Set<DeviceInterfaceEntry> entries = null;
        synchronized (DEVICE_INTERFACE_LOCK) {
            Set<DeviceInterfaceEntry> cachedEntries = macAddressMap.get(macAddress);
            if (cachedEntries != null) {
                // Copying lets the interface lock be released before the name lock is taken, so
                // the two locks are never held at the same time.
                entries = new LinkedHashSet<>(cachedEntries);
            }
        }

        synchronized (DEVICE_ID_LOCK) {
            if (entries != null) {
                Set<FullDeviceInterfaceEntry> fullEntries = new LinkedHashSet<>();

                for (DeviceInterfaceEntry entry : entries) {
                    DeviceSerial deviceSerial = entry.getDeviceSerial();
                    DeviceIdEntry deviceIdEntry = deviceIdMap.get(deviceSerial);
                    if (deviceIdEntry == null) {
                        continue;
                    }
                    String systemName = deviceIdEntry.getSystemName();

                    long ifIndex = entry.getIfIndex();
                    String ifDesc = entry.getIfDesc();
                    MacAddress ifPhysAddress = entry.getIfPhysAddress();

                    // Combines the device's system name with the interface fields; the host name
                    // is not included.
                    FullDeviceInterfaceEntry fullEntry = new FullDeviceInterfaceEntry(deviceSerial, systemName, ifIndex, ifDesc, ifPhysAddress);

                    fullEntries.add(fullEntry);
                }

                return fullEntries;
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * The returned map is a copy, so a caller's changes do not reach the cache, although the entry
     * objects in it are shared.
     */
    public Map<Long, DeviceInterfaceEntry> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        Map<Long, DeviceInterfaceEntry> deviceInterfaceIndexMap = null;

        synchronized (DEVICE_INTERFACE_LOCK) {
            deviceInterfaceIndexMap = deviceIfIndexEntryMap.get(deviceSerial);
            if (deviceInterfaceIndexMap == null) {
                return Collections.emptyMap();
            } else {
                return new LinkedHashMap<>(deviceInterfaceIndexMap);
            }
        }
    }

    public DeviceSerial getDeviceSerialFromName(String deviceName) {
        ValidationUtils.checkEmptyString(deviceName);

        synchronized (DEVICE_ID_LOCK) {
            // The choice between system and host names is made in LanUtils; this method only
            // supplies both maps while holding the lock.
            return LanUtils.getDeviceSerialFromDeviceName(deviceName, systemNameToDeviceSerialMap, hostNameToDeviceSerialsMap);
        }
    }

    /**
     * Returns the ifIndex of the first entry, in stored order, whose description or abbreviated
     * description equals interfaceName; returns null if the device or the name is unknown.
     */
    public Long getInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(interfaceName);

        synchronized (DEVICE_INTERFACE_LOCK) {
            // loop through the entry
            Map<Long, DeviceInterfaceEntry> interfaceIndexMap = deviceIfIndexEntryMap.get(deviceSerial);
            if (interfaceIndexMap == null) {
                return null;
            }
            for (DeviceInterfaceEntry entry : interfaceIndexMap.values()) {
                String abbreviatedName = InterfaceAbbreviation.abbreviate(entry.getIfDesc());
                if (interfaceName.equals(entry.getIfDesc()) || interfaceName.equals(abbreviatedName)) {
                    return entry.getIfIndex();
                }
            }

            return null;
        }
    }

    /**
     * Returns null when the device name does not resolve or no index is found. A given
     * interfaceIndex takes precedence, and interfaceName is consulted only when the index is null;
     * a given index is not checked against the cache.
     */
    public InterfaceIndexId getInterfaceIndexId(String deviceName, Long interfaceIndex, String interfaceName) {
        // get device serial from device name
        DeviceSerial deviceSerial = getDeviceSerialFromName(deviceName);
        if (deviceSerial != null) {
            // resolve the interface index from the interface name if it is not given
            if (interfaceIndex == null && interfaceName != null && !interfaceName.isEmpty()) {
                interfaceIndex = getInterfaceIndex(deviceSerial, interfaceName);
            }

            if (interfaceIndex != null) {
                return new InterfaceIndexId(deviceSerial, interfaceIndex);
            }
        }

        return null;
    }

    /**
     * The name is matched in the same way as in getInterfaceIndex; returns null when no interface
     * of the device matches.
     */
    public InterfaceIndexId getInterfaceIndexId(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        String interfaceName = interfaceId.getInterfaceName();

        Long interfaceIndex = getInterfaceIndex(deviceSerial, interfaceName);
        if (interfaceIndex != null) {
            return new InterfaceIndexId(deviceSerial, interfaceIndex);
        } else {
            return null;
        }
    }

    /**
     * Inverse of the lookup above: the result uses the full stored description as the interface
     * name, not its abbreviation.
     */
    public InterfaceId getInterfaceId(InterfaceIndexId interfaceIndexId) {
        ValidationUtils.checkNull(interfaceIndexId);

        DeviceSerial deviceSerial = interfaceIndexId.getDeviceSerial();
        long interfaceIndex = interfaceIndexId.getInterfaceIndex();

        DeviceInterfaceEntry entry = null;

        synchronized (DEVICE_INTERFACE_LOCK) {
            Map<Long, DeviceInterfaceEntry> deviceInterfaceIndexMap = deviceIfIndexEntryMap.get(deviceSerial);
            if (deviceInterfaceIndexMap != null) {
                entry = deviceInterfaceIndexMap.get(interfaceIndex);
            }
        }

        if (entry != null) {
            return new InterfaceId(deviceSerial, entry.getIfDesc());
        } else {
            return null;
        }
    }

    public FullInterfaceId getFullInterfaceId(InterfaceIndexId interfaceIndexId) {
        ValidationUtils.checkNull(interfaceIndexId);

        return getFullInterfaceId(interfaceIndexId.getDeviceSerial(), interfaceIndexId.getInterfaceIndex());
    }

    /**
     * Needs both a name entry and an interface entry for the serial, read under separate locks; if
     * either is missing, the result is null.
     */
    public FullInterfaceId getFullInterfaceId(DeviceSerial deviceSerial, long interfaceIndex) {
        ValidationUtils.checkNull(deviceSerial);

        DeviceIdEntry deviceEntry = null;
        DeviceInterfaceEntry entry = null;

        synchronized (DEVICE_ID_LOCK) {
            deviceEntry = deviceIdMap.get(deviceSerial);
        }

        synchronized (DEVICE_INTERFACE_LOCK) {

            Map<Long, DeviceInterfaceEntry> deviceInterfaceIndexMap = deviceIfIndexEntryMap.get(deviceSerial);
            if (deviceInterfaceIndexMap != null) {
                entry = deviceInterfaceIndexMap.get(interfaceIndex);
            }
        }

        if (deviceEntry != null && entry != null) {
            return new FullInterfaceId(deviceSerial, deviceEntry.getSystemName(), interfaceIndex, entry.getIfDesc());
        } else {
            return null;
        }
    }

}
