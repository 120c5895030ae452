/*
 * Builds an immutable snapshot of a device's interfaces: lookup maps from ifIndex to interface
 * name and back, plus the selected ifIndexes and the selected interface names. Both static
 * factories read the selected names either from the historical info service or from the current
 * device settings in the config manager. They then walk the historical service's interface info
 * map to fill the two lookup maps. The private constructor wraps every collection as immutable, so
 * the getters hand out those same unchangeable collections.
 */
package com.melritix.lanet.server.core.tech.snmp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InterfaceOptionsManager implements Serializable {

    private DeviceSerial serial;
    private ImmutableMap<Integer, String> ifindexToInterfaceNameMap;
    private ImmutableMap<String, Integer> interfaceNameToIfIndexMap;

    private ImmutableSet<Integer> selectedIfIndexes;
    private ImmutableSet<String> selectedInterfaceNames;

    /**
     * Null collections become empty immutable ones; the serial must be non-null and is checked
     * before anything is stored.
     */
    private InterfaceOptionsManager(DeviceSerial serial, Map<Integer, String> ifindexToInterfaceNameMap,
                                    Map<String, Integer> interfaceNameToIfIndexMap, Set<Integer> selectedIfIndexes,
                                    Set<String> selectedInterfaceNames) {
        ValidationUtils.checkNull(serial);
        this.serial = serial;
        this.ifindexToInterfaceNameMap = ensureImmutableMap(ifindexToInterfaceNameMap);
        this.interfaceNameToIfIndexMap = ensureImmutableMap(interfaceNameToIfIndexMap);
        this.selectedIfIndexes = ensureImmutableSet(selectedIfIndexes);
        this.selectedInterfaceNames = ensureImmutableSet(selectedInterfaceNames);
    }

    /**
     * Limits the lookup maps to the given ifIndexes, which must be non-null; an empty set falls
     * through to the full factory, which derives the selection from names instead. The selected
     * names are taken whole from history or settings and are not filtered to the given ifIndexes,
     * so the two selected sets can disagree. A config manager is required only for a
     * non-historical lookup.
     */
    public static InterfaceOptionsManager createInterfaceOptionsManager(HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                        SdfConfigManager configManager, DeviceSerial serial,
                                                                        Set<Integer> selectedIfIndexes,
                                                                        boolean isHistorical) {

        if (!isHistorical && configManager == null)
            throw new IllegalArgumentException("sdfConfigManager cannot be null if not querying for historical info!");

        if (selectedIfIndexes.isEmpty())
            return createInterfaceOptionsManager(historicalDeviceInfoService, configManager, serial, isHistorical);

        Set<String> interfaceNames = new HashSet<>();
        if (isHistorical) {
            interfaceNames.addAll(historicalDeviceInfoService.getHistoricalSelectedInterfaceNames(serial));
        } else {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
            // Missing settings for the serial leave the selection empty rather than failing.
            if (deviceSettings != null) {
                interfaceNames.addAll(deviceSettings.getSelectedInterfaceNames());
            }
        }

        Map<Integer, String> map = new HashMap<>();
        Map<String, Integer> map2 = new HashMap<>();
        InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(serial);
        for (Map.Entry<Integer, ? extends InterfaceInfo> e : interfaceInfoMap.entrySet()) {
            Integer ifIndex = e.getKey();
            // An ifIndex absent from the interface info map gets no map entry but still stays in
            // the selected set.
            if (selectedIfIndexes.contains(ifIndex)) {
                String interfaceName = e.getValue().getInterfaceName();
                map.put(ifIndex, interfaceName);
                // If two selected interfaces share a name, the reverse map keeps whichever ifIndex
                // the iteration reaches last.
                map2.put(interfaceName, ifIndex);
            }
        }

        InterfaceOptionsManager interfaceOptionsManager = new InterfaceOptionsManager(serial, map, map2, selectedIfIndexes, interfaceNames);
        return interfaceOptionsManager;
    }

    /**
     * Maps every known interface, then selects the ifIndexes whose name is among the selected
     * names. For example, selected names {eth0} against interfaces {1: eth0, 2: eth1} give maps
     * holding both entries and selected ifIndexes {1}.
     */
    public static InterfaceOptionsManager createInterfaceOptionsManager(HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                  SdfConfigManager configManager, DeviceSerial serial,
                                                                  boolean isHistorical) {

        if (!isHistorical && configManager == null)
            throw new IllegalArgumentException("sdfConfigManager cannot be null if not querying for historical info!");

        // set selected interfaces
        Set<String> interfaceNames = new HashSet<>();
        if (isHistorical) {
            interfaceNames.addAll(historicalDeviceInfoService.getHistoricalSelectedInterfaceNames(serial));
        } else {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
            if (deviceSettings != null) {
                interfaceNames.addAll(deviceSettings.getSelectedInterfaceNames());
            }
        }

        Set<Integer> selectedIfIndexes = new HashSet<>();
        Map<Integer, String> map = new HashMap<>();
        Map<String, Integer> map2 = new HashMap<>();
        InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(serial);
        for (Map.Entry<Integer, ? extends InterfaceInfo> e : interfaceInfoMap.entrySet()) {
            String interfaceName = e.getValue().getInterfaceName();

            Integer ifIndex = e.getKey();
            map.put(ifIndex, interfaceName);
            map2.put(interfaceName, ifIndex);
            // Names with no matching interface stay in the selected names but add no ifIndex.
            if (interfaceNames.contains(interfaceName))
                selectedIfIndexes.add(ifIndex);
        }

        InterfaceOptionsManager interfaceOptionsManager = new InterfaceOptionsManager(serial, map, map2, selectedIfIndexes, interfaceNames);
        return interfaceOptionsManager;
    }

    public DeviceSerial getSerial() {
        return this.serial;
    }

    public Map<Integer, String> getIfIndexToInterfaceNameMap() {
        return this.ifindexToInterfaceNameMap;
    }

    public Map<String, Integer> getInterfaceToIfIndexMap() {
        return this.interfaceNameToIfIndexMap;
    }

    public Set<Integer> getSelectedIfIndexes() {
        return this.selectedIfIndexes;
    }

    public Set<String> getSelectedInterfaces() {
        return this.selectedInterfaceNames;
    }

    /**
     * Null yields an empty immutable map, so the getters never return null.
     */
    private static <K, V> ImmutableMap<K, V> ensureImmutableMap(Map<K, V> map) {
        return map != null ? CollectionUtils.toImmutableMap(map) : CollectionUtils.<K, V>emptyImmutableMap();
    }

    private static <T> ImmutableSet<T> ensureImmutableSet(Set<T> set) {
        return set != null ? CollectionUtils.toImmutableSet(set) : CollectionUtils.<T>emptyImmutableSet();
    }
}
