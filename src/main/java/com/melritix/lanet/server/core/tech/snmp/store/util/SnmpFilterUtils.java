/*
 * Turns a device and interface selection into per-device maps keyed by SNMP interface index. The
 * first method starts from WAN interfaces or from each device's selected interfaces, then narrows
 * them by a flex search string or by a device set. It then looks up each interface's index and
 * builds a record of its site, label, capacities and provider. The second method maps flex filter
 * entries to interface indexes, expanding an entry that names only a device or only an interface.
 * Both read indexes through SnmpStoreCalcUtils.getIfIndex against the historical device info.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.qos.SiteInterfaceData;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SnmpFilterUtils {

    /**
     * Returns device serial to (ifIndex to SiteInterfaceData). A null device set means every
     * device the config manager knows, and that set also bounds the devices the flex search
     * resolves against. With a non-empty search string, the candidates are intersected with the
     * resolved interfaces and the device set is not applied again. With no search string, the
     * device set filters the candidates directly.
     */
    public static Map<DeviceSerial, Map<Integer, SiteInterfaceData>> getDeviceToSiteInterfaceDataMap(
            SdfConfigManager configManager,
            UserDefinedEntityProperties userTagStore,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            FlexSearchStringDeviceResolver deviceResolver,
            WanService wanService,
            CapacityService capacityService,
            String flexSearchString,
            Set<DeviceSerial> deviceSerialsToQueryFor,
            boolean isWanOnly) {
        ValidationUtils.checkAllNull(configManager, userTagStore, historicalDeviceInfoService, deviceResolver, wanService);

        Set<InterfaceEntityId> interfaceEntityIds;
        // A fresh HashSet in both branches, so later work never touches the caller's set or the
        // config manager's collection.
        Set<DeviceSerial> deviceSerials = deviceSerialsToQueryFor == null ?
                new HashSet<>(configManager.getDeviceSerials()) :
                new HashSet<>(deviceSerialsToQueryFor);

        if (isWanOnly) {
            interfaceEntityIds = wanService.getWanInterfaceEntityIds();
        } else {
            // Flattens the settings map into one InterfaceEntityId per selected interface name of
            // each device; the set removes duplicates.
            interfaceEntityIds = configManager.getDeviceSettingsBulk()
                    .entrySet()
                    .stream()
                    .map(entry -> entry.getValue()
                            .getSelectedInterfaceNames()
                            .stream()
                            .map(interfaceName -> new InterfaceEntityId(entry.getKey(), interfaceName))
                            .collect(Collectors.toSet()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }

        if (!StringUtils.isNullOrEmptyString(flexSearchString)) {
            Set<InterfaceEntityId> interfaceEntitiesFlexSearch = deviceResolver.resolveInterfaces(flexSearchString, deviceSerials);

            // Keeps only interfaces that are both candidates and search matches, e.g. candidates
            // {A:eth0, A:eth1} and search result {A:eth1, B:eth0} leave {A:eth1}.
            interfaceEntityIds = CollectionUtils.setIntersection(interfaceEntityIds, interfaceEntitiesFlexSearch);

        } else {
            if (deviceSerialsToQueryFor != null) {
                interfaceEntityIds = interfaceEntityIds.stream()
                        .filter(interfaceEntityId -> deviceSerialsToQueryFor.contains(interfaceEntityId.getDeviceSerial()))
                        .collect(Collectors.toSet());
            }
        }

        Map<DeviceSerial, Map<Integer, SiteInterfaceData>> siteInterfaceDataDeviceData = new HashMap<>();
        for (InterfaceEntityId entityId : interfaceEntityIds) {

            DeviceSerial deviceSerial = entityId.getDeviceSerial();
            // The device entry is created before the index lookup, so a device whose interfaces
            // all lack an ifIndex still appears, with an empty inner map.
            Map<Integer, SiteInterfaceData> interfaceData = siteInterfaceDataDeviceData.computeIfAbsent(deviceSerial, k -> new HashMap<>());

            Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, deviceSerial, entityId.getInterfaceName());
            // Interfaces with no known ifIndex are skipped; if two names share an index, the one
            // iterated later wins, and set iteration order is not fixed.
            if (interfaceIfIndex != null) {
                interfaceData.put(interfaceIfIndex, getSiteInterfaceData(entityId, userTagStore, capacityService));
            }
            siteInterfaceDataDeviceData.put(deviceSerial, interfaceData);
        }

        return siteInterfaceDataDeviceData;
    }

    /**
     * Gathers capacities, service provider, the device's site and a label for one interface, all
     * read from the passed services on each call.
     */
    private static SiteInterfaceData getSiteInterfaceData(InterfaceEntityId interfaceId, UserDefinedEntityProperties userTagStore, CapacityService capacityService) {
        ValidationUtils.checkAllNull(interfaceId, userTagStore, capacityService);

        Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceId);
        Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceId);
        String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(interfaceId, userTagStore);

        String site = SiteHelperUtils.getSiteForDevice(interfaceId.getDeviceSerial(), userTagStore);

        // Stays empty when the interface has no LABEL tag; with several tags, the first from the
        // set's iterator is taken, so which one is picked is not fixed.
        String label = "";
        Set<EntityTag> labelEntity = userTagStore.getTagsForEntityId(interfaceId, EntityTag.EntityTagType.LABEL);
        Iterator<EntityTag> labelIterator = labelEntity.iterator();
        if (labelIterator.hasNext()) {
            label = labelIterator.next().getDisplayName();
        }

        return new SiteInterfaceData(interfaceId, site, label, inputCapacity, outputCapacity, serviceProvider);
    }

    /**
     * Builds device serial to ifIndex set from filter entries. An entry with both a device and an
     * interface adds that one index. A device alone adds every index in that device's interface
     * info map, and an interface alone adds that name's index on every device listing it. Entries
     * with neither are skipped, and the sets merge repeated hits.
     */
    public static Map<DeviceSerial, Set<Integer>> getDeviceInterfaceMapFromFlexFilterEntries(
            HistoricalDeviceInfoService historicalDeviceInfoService,
            List<FlexFilterEntity> flexFilterEntities
    ) {

        ValidationUtils.checkAllNull(historicalDeviceInfoService, flexFilterEntities);

        Map<DeviceSerial, Set<Integer>> deviceInterfaceMap = new HashMap<>();

        for (FlexFilterEntity entity : flexFilterEntities) {
            DeviceSerial deviceSerial = entity.getDeviceSerial();
            String interfaceName = entity.getInterfaceName();

            if (deviceSerial != null && interfaceName != null) {
                Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, deviceSerial, interfaceName);
                Set<Integer> interfaceIndexes = deviceInterfaceMap.computeIfAbsent(deviceSerial, serial -> new HashSet<>());
                interfaceIndexes.add(interfaceIfIndex);
                deviceInterfaceMap.put(deviceSerial, interfaceIndexes);

            } else if (deviceSerial != null) {
                Set<Integer> interfaceIndexes = deviceInterfaceMap.computeIfAbsent(deviceSerial, serial -> new HashSet<>());
                interfaceIndexes.addAll(historicalDeviceInfoService.getInterfaceInfoMap(deviceSerial).keySet());
                deviceInterfaceMap.put(deviceSerial, interfaceIndexes);

            } else if (interfaceName != null) {
                // Example: devices A {eth0, eth1} and B {eth1}, with an entry naming only eth0,
                // add eth0's index under A alone.
                ImmutableMap<DeviceSerial, ImmutableSet<String>> deviceInterfaceNamesMap = historicalDeviceInfoService.getAllDeviceInterfaceNamesMap();
                for (DeviceSerial serial : deviceInterfaceNamesMap.keySet()) {
                    Set<String> interfaceNames = deviceInterfaceNamesMap.get(serial);
                    if (interfaceNames.contains(interfaceName)) {
                        Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceName);
                        Set<Integer> interfaceIndexes = deviceInterfaceMap.computeIfAbsent(serial, device -> new HashSet<>());
                        interfaceIndexes.add(interfaceIfIndex);
                        deviceInterfaceMap.put(serial, interfaceIndexes);
                    }
                }
            }
        }

        return deviceInterfaceMap;
    }

}
