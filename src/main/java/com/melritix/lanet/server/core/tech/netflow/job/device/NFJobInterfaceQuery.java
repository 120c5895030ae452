/*
 * Builds interface info maps for one device by combining the live router monitor model with the
 * historical device store. getAllInterfaceInfoMap prefers the router's current map and adds
 * interfaces known only from history. getSelectedInterfaceMap keeps only the interfaces whose
 * names appear in the device settings' selected names, taking them from the router's selectable
 * interface set. It falls back to the historical store's selected map when there are no settings,
 * no router or no interface configuration. The class holds no state besides its logger.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFJobInterfaceQuery {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns the router's map merged with historical entries when the monitor model has one,
     * otherwise the historical map alone; every argument is checked for null first.
     */
    public InterfaceInfoMap getAllInterfaceInfoMap(HistoricalDeviceInfoService historicalDeviceInfoService, HierarchyMonitorModel hierarchyModel, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(deviceSerial);

        InterfaceInfoMap infoMap = null;
        RouterMonitorModel routerMonitorModel = hierarchyModel.getRouter(deviceSerial);

        if (routerMonitorModel != null) {
            InterfaceInfoMap routerInterfaceInfoMap = routerMonitorModel.getInterfaceInfoMap();
            if (routerInterfaceInfoMap != null) {
                infoMap = routerInterfaceInfoMap;
            }
            LOGGER.trace("monitor model interface is empty. using device store");
        }

        InterfaceInfoMap historicalInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(deviceSerial);
        // No router, or a router without an interface map, means the historical map is returned
        // unchanged.
        if (infoMap == null) {
            infoMap = historicalInfoMap;
        } else {
            // Monitor-model entries take precedence and only ifIndexes absent from it are copied
            // from history, e.g. monitor {1,2} and historical {2,3} give 1 and 2 from the monitor
            // and 3 from history.
            Set<Integer> missingIfIndexes = CollectionUtils.setDifference(historicalInfoMap.keySet(),
                                                                          infoMap.keySet());
            // The merge works on a new HashMap and wraps it in a new InterfaceInfoMap, so the
            // router's own map is not modified.
            HashMap<Integer, InterfaceInfo> tempInfoMap = new HashMap<>(infoMap.getIfIndexToInfoMap());
            for (Integer missingIfIndex : missingIfIndexes) {
                InterfaceInfo ifInfo = historicalInfoMap.get(missingIfIndex);
                tempInfoMap.put(missingIfIndex, ifInfo);
            }
            infoMap = new InterfaceInfoMap(tempInfoMap);
        }

        return infoMap;
    }

    public InterfaceInfoMap getSelectedInterfaceMap(HistoricalDeviceInfoService historicalDeviceInfoService,
                                                    SdfConfigManager sdfConfigManager, HierarchyMonitorModel hierarchyModel,
                                                    DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(deviceSerial);

        // Builds the full interface map for the device, then delegates to the overload that takes
        // it.
        InterfaceInfoMap allInterfaceMap = getAllInterfaceInfoMap(historicalDeviceInfoService, hierarchyModel, deviceSerial);
        return getSelectedInterfaceMap(historicalDeviceInfoService, sdfConfigManager, hierarchyModel, deviceSerial, allInterfaceMap);
    }

    public InterfaceInfoMap getSelectedInterfaceMap(HistoricalDeviceInfoService historicalDeviceInfoService,
                                                    SdfConfigManager sdfConfigManager,
                                                    HierarchyMonitorModel monitorModel,
                                                    DeviceSerial deviceSerial, InterfaceInfoMap allInterfaceMap) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(allInterfaceMap);

        DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
        if (deviceSettings != null) {
            Map<Integer, InterfaceInfo> selectedMap = new HashMap<>();
            // The selected names are copied into a set so each selectable interface is matched
            // with one lookup.
            Set<String> selectedInterfaceNames = new LinkedHashSet<>(deviceSettings.getSelectedInterfaceNames());
            if (monitorModel.getRouter(deviceSerial) != null && monitorModel.getRouter(deviceSerial).getInterfaceConfiguration() != null) {
                InterfaceConfiguration ifConfig = monitorModel.getRouter(deviceSerial).getInterfaceConfiguration();
                Set<InterfaceInfoV3> selectableInterfaceSet = ifConfig
                        .getSelectableInterfaceSet();
                for (InterfaceInfoV3 selectableInterface : selectableInterfaceSet) {
                    String interfaceName = selectableInterface.getInterfaceName();
                    // Interfaces are matched by name but stored by ifIndex, so if two selectable
                    // interfaces share an ifIndex the later one in iteration order replaces the
                    // earlier.
                    if (selectedInterfaceNames.contains(interfaceName)) {
                        int ifIndex = selectableInterface.getIfIndex();
                        ((Map) selectedMap).put(ifIndex, selectableInterface);
                    }
                }
                // With a router configuration present this map is returned even when it is empty
                // because no names matched.
                return new InterfaceInfoMap(selectedMap);
            } else {
                // Without a router or interface configuration, selection comes from the historical
                // device store instead.
                return historicalDeviceInfoService.getSelectedInterfaceInfoMap(deviceSerial);
            }
        }
        else {
            // Without device settings there are no selected names, so the historical store's
            // selected map is used.
            return historicalDeviceInfoService.getSelectedInterfaceInfoMap(deviceSerial);
        }
    }
}
