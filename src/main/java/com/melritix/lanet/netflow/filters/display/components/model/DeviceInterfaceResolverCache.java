/*
 * Maps device serials to NFFilteringDeviceInfo records, each of which carries that device's
 * interface entries, for use by display filters when they resolve device and interface names.
 * getFullHistoricalDeviceInterfaceResolverCache gathers the records from client services. It takes
 * historical devices first and then configured devices that have no history, merging historical
 * interface names with those the live router model reports and adding a "Local" interface to every
 * device. The list then passes through the constructor, which rebuilds each record with a copy of
 * its interface list. getSortedDeviceNameList returns sorted device names and marks current
 * devices with a leading '*'.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.netflow.filters.display.NameObjectMappingObjectRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceInterfaceResolverCache
        extends NameObjectMappingObjectRepository<DeviceSerial, NFFilteringDeviceInfo> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    private DeviceInterfaceResolverCache() {
    }

    /**
     * A null list gives an empty cache. For duplicate names or serials the first record wins, and
     * later ones are logged as warnings and dropped.
     */
    private DeviceInterfaceResolverCache(List<NFFilteringDeviceInfo> deviceInfoList) {
        if (deviceInfoList != null) {
            for (NFFilteringDeviceInfo entry : deviceInfoList) {
                try {
                    NFFilteringDeviceInfo copy = NFFilteringDeviceInfo.newInstance(entry.getAlternateId(), entry.getName(),
                            entry.getManagementIp(), entry.getInterfaces().getEntryListCopy(), entry.isCurrent());
                    addEntry(copy);
                } catch (DuplicateNameException ex) {
                    LOGGER.warn("Duplicate name not added: " + ex.getDuplicateName());
                } catch (DuplicateAlternateIdException ex) {
                    LOGGER.warn("Duplicate UUID not added: " + ex.getDuplicateAlternateId());
                }
            }
        }
    }

    public static DeviceInterfaceResolverCache newInstance() {
        return new DeviceInterfaceResolverCache();
    }

    public static DeviceInterfaceResolverCache newInstance(List<NFFilteringDeviceInfo> deviceInfoList) {
        return new DeviceInterfaceResolverCache(deviceInfoList);
    }

    /**
     * If rebuilding the record throws a duplicate exception, the original instance is returned, so
     * the caller may then share it with this cache.
     */
    @Override
    public NFFilteringDeviceInfo getEntryCopy(NFFilteringDeviceInfo entry) {
        try {
            return NFFilteringDeviceInfo.newInstance(entry);
        } catch (DuplicateNameException dne) {
            LOGGER.warn("Unable to create NFFilterDeviceInfo copy. Using original.");
        } catch (DuplicateAlternateIdException daie) {
            LOGGER.warn("Unable to create NFFilterDeviceInfo copy. Using original.");
        }

        return entry;
    }

    @Override
    protected void onDeleteEntry(DeviceSerial alternateId) {
    }

    /**
     * Devices whose interface list is empty are left out of the name list.
     */
    public List<String> getSortedDeviceNameList() {
        List<String> result = new ArrayList<>();
        for (NFFilteringDeviceInfo entry : entriesMap.values()) {
            if (entry.getInterfaces().size() > 0) {
                result.add(entry.getName());
            }
        }

        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1 != null && o2 != null) {
                    return PRIMARY_COLLATOR.compare(o1, o2);
                } else if (o1 == null && o2 != null) {
                    return -1;
                } else if (o1 != null && o2 == null) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // Current devices are marked with a leading '*'
        for (int i = 0; i < result.size(); i++) {
            String entry = result.get(i);

            try {
                if (getEntry(entry).isCurrent()) {
                    result.set(i, "*" + entry);
                }
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("The device " + entry + " does not exist.");
            }
        }

        return result;
    }

    /**
     * Throws through ValidationUtils when services is null. The devices in the historical map are
     * handled first; the second loop then adds configured serials absent from that map.
     */
    public static DeviceInterfaceResolverCache getFullHistoricalDeviceInterfaceResolverCache(ClientServices services) {
        ValidationUtils.checkNull(services);
        List<NFFilteringDeviceInfo> deviceInfoList = new ArrayList<>();
        SdfConfigManager configManager = services.getSdfConfigManager();
        HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        HistoricalDeviceInfoService globalDeviceInfo = services.getHistoricalDeviceInfoService();
        ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> deviceMap = globalDeviceInfo.getAllHistoricalDevicesInfoMap();
        for (Map.Entry<DeviceSerial, HistoricalDeviceInfo2> entry : deviceMap.entrySet()) {
            List<DeviceInterfaceEntry> interfaceEntries = new ArrayList<>();

            // Holds the names that the live router model reports now. They decide which historical
            // interfaces count as current, and any of them missing from history are appended as
            // extra interfaces.
            Set<String> currentInterfaces = new HashSet<>();
            RouterMonitorModel routerModel = monitorModel.getRouter(entry.getKey());
            if (routerModel != null && routerModel.getInterfaceInfoMap() != null) {
                for (InterfaceInfo interfaceInfo : routerModel.getInterfaceInfoMap().values()) {
                    currentInterfaces.add(interfaceInfo.getInterfaceName());
                }
            }


            Set<String> interfaceNames;
            // Any failure falls back to an empty set. The device is still listed, with only its
            // currently reported interfaces and Local.
            try {
                interfaceNames = globalDeviceInfo.getHistoricalInterfaceNames(entry.getKey());
            } catch (Exception e) {
                LOGGER.error("Unexpected error while getting global device information", e);
                interfaceNames = new HashSet<>();
            }
            // The counter advances only for accepted names, so indexes are dense from 0. Three
            // historical names, one of them empty, get indexes 0 and 1, in the iteration order of
            // the returned set. Current-only interfaces then continue at 2.
            int index = 0;
            for (String interfaceName : interfaceNames) {
                if (interfaceName != null && !interfaceName.isEmpty()) {
                    DeviceInterfaceEntry interfaceEntry = DeviceInterfaceEntry.newInstance(interfaceName, index++, null, currentInterfaces.contains(interfaceName));
                    interfaceEntries.add(interfaceEntry);
                }
            }

            // Interfaces the router reports but history lacks are added and always marked current.
            for (String interfaceName : currentInterfaces) {
                if (!interfaceNames.contains(interfaceName)) {
                    DeviceInterfaceEntry interfaceEntry = DeviceInterfaceEntry.newInstance(interfaceName, index++, null, true);
                    interfaceEntries.add(interfaceEntry);
                }
            }

            // A device counts as current when the config manager returns device info for its
            // serial. The same flag marks its Local interface.
            boolean isCurrentDevice = configManager.getDeviceInfo(entry.getKey()) != null;
            // Local takes Integer.MAX_VALUE as its index, far above the small counter values, so
            // its alternate id does not clash with the counted interfaces.
            DeviceInterfaceEntry interfaceEntry = DeviceInterfaceEntry.newInstance(
                    "Local",
                    Integer.MAX_VALUE,
                    null,
                    isCurrentDevice);
            interfaceEntries.add(interfaceEntry);

            // The name comes from the historical system name, and the management IP is null.
            deviceInfoList.add(NFFilteringDeviceInfo.newInstance(entry.getKey(), entry.getValue().getDeviceSystemName(), null, interfaceEntries, isCurrentDevice));
        }

        // Configured devices that have no historical information yet
        for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
            // Serials that already have a historical record are skipped, so no device is added
            // twice.
            if (!deviceMap.containsKey(deviceSerial)) {
                RouterMonitorModel routerModel = monitorModel.getRouter(deviceSerial);
                int index = 0;
                // A configured device with no router model gets no record at all.
                if (routerModel != null) {
                    List<DeviceInterfaceEntry> interfaceEntries = new ArrayList<>();
                    if (routerModel.getInterfaceInfoMap() != null) {
                        for (InterfaceInfo interfaceInfo : routerModel.getInterfaceInfoMap().values()) {
                            // Every interface the router reports is marked current. Unlike the
                            // historical branch, names are not checked for null or empty here.
                            DeviceInterfaceEntry interfaceEntry = DeviceInterfaceEntry.newInstance(
                                    interfaceInfo.getInterfaceName(),
                                    index++,
                                    null,
                                    true);
                            interfaceEntries.add(interfaceEntry);
                        }
                    }
                    DeviceInterfaceEntry interfaceEntry = DeviceInterfaceEntry.newInstance(
                            "Local",
                            Integer.MAX_VALUE,
                            null,
                            true);
                    interfaceEntries.add(interfaceEntry);
                    // The serial comes from routerModel.getSerial rather than from the configured
                    // serial in the loop.
                    deviceInfoList.add(NFFilteringDeviceInfo.newInstance(
                            routerModel.getSerial(),
                            routerModel.getSystemName(),
                            null, interfaceEntries,
                            true));
                }
            }
        }

        // The constructor copies each record again and drops any duplicate names or serials.
        return newInstance(deviceInfoList);
    }

}
