package com.melritix.lanet.server.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for VLAN names, trunk checks and VLAN selection. The class has a private
 * constructor, so it is never instantiated.
 */
public class Layer2Utils {
    private static final Logger LOGGER = LogManager.getLogger();

    private Layer2Utils() {
    }

    /**
     * Given VLAN interface name (e.g. "Vlan123"), Parse the vlan index (e.g. 123). Return null on
     * an error.
     * @param name the interface name, starting with "Vlan" (e.g. "Vlan 123" or "Vlan1")
     * @return the index number. return null for invalid name (e.g. "VLAn" or "async123").
     */
    public static Integer parseVlanIndexFromName(String name) {
        ValidationUtils.checkNull(name);

        // The match is case-sensitive and must be at the start of the name, so "vlan5" and
        // "MyVlan5" both give null, unlike normalizeVlanInterfaceName.
        int pos = name.indexOf("Vlan");
        if (pos == 0) {
            // Trimming lets "Vlan 123" parse as 123. Anything after the prefix that is not a whole
            // number, such as "Vlan12a" or a bare "Vlan", ends in null.
            String indexString = name.substring(4).trim();
            try {
                return Integer.parseInt(indexString);
            } catch (NumberFormatException nfe) {
                // not a number: fall through and return null
            }
        }
        return null;
    }

    /**
     * Given a VLAN interface name (e.g. VLAN2), normalize to standard name.
     * Note that this will only work if the name contains "vlan" (in any case) followed by a number; return the
     * interfaceName unchanged otherwise.
     * @param interfaceName (e.g. VLAN2) / (e.g. blah)
     * @return standard interface name (e.g. Vlan2) or the interfaceName if not Vlan.
     */
    public static String normalizeVlanInterfaceName(String interfaceName) {
        if (interfaceName != null) {
            // This match ignores case and may occur anywhere in the name, so "myVLAN 7" is found
            // at position 2 and normalized from index 7.
            int pos = interfaceName.toLowerCase().indexOf("vlan");
            if (pos > -1) {
                String indexString = interfaceName.substring(pos + 4).trim();
                try {
                    int vlanIndex = Integer.parseInt(indexString);
                    return LanUtils.getStandardVlanName(vlanIndex);
                } catch (NumberFormatException nfe) {
                    // If the text after "vlan" is not a whole number, as in "VLAN2x", the name is
                    // returned as given.
                    return interfaceName;
                }
            }
        }
        return interfaceName;
    }

    /**
     * Builds lookups from each configured device's system name and host name. A system name maps
     * to one serial, so a later device with the same system name replaces the earlier one. A host
     * name maps to a list that keeps every serial sharing it, in config-manager order.
     */
    private static Pair<Map<String, DeviceSerial>, Map<String, List<DeviceSerial>>> getSystemNameAndHostNameToDeviceSerialMappingPair(SdfConfigManager configManager) {
        ValidationUtils.checkNull(configManager);

        Map<String, DeviceSerial> systemNameToDeviceSerialMap = new LinkedHashMap<>();
        Map<String, List<DeviceSerial>> hostNameToDeviceSerialsMap = new LinkedHashMap<>();
        for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            String systemName = deviceInfo.getSystemName();
            systemNameToDeviceSerialMap.put(systemName, deviceSerial);

            String hostName = deviceInfo.getHostName();
            List<DeviceSerial> deviceSerials = hostNameToDeviceSerialsMap.get(hostName);
            if (deviceSerials == null) {
                deviceSerials = new ArrayList<>();
                hostNameToDeviceSerialsMap.put(hostName, deviceSerials);
            }
            deviceSerials.add(deviceSerial);
        }

        return ImmutablePair.makePair(systemNameToDeviceSerialMap, hostNameToDeviceSerialsMap);
    }

    /**
     * Is the specified interface a trunk?
     * @param ifIndex interface SNMP index
     * @param ifConfig interface configuration.
     * @return true if the interface is a layer 2 or layer 3 interface and is trunking
     */
    public static boolean isTrunkingInterface(int ifIndex, InterfaceConfiguration ifConfig) {
        ValidationUtils.checkNull(ifConfig);

        // An index counts as trunking only when the configuration knows it as a layer 2 or layer 3
        // interface. An index in neither returns false, whatever isTrunking would report.
        InterfaceInfoV3 l2InterfaceInfo = ifConfig.getLayer2Interface(ifIndex);
        if (l2InterfaceInfo != null && ifConfig.isTrunking(ifIndex)) {
            return true;
        }

        InterfaceInfoV3 l3InterfaceInfo = ifConfig.getLayer3Interface(ifIndex);
        if (l3InterfaceInfo != null && ifConfig.isTrunking(ifIndex)) {
            return true;
        }

        return false;
    }

    /**
     * Does the specified physical interface on the device specified as trunking?
     * @param monitorModel the current monitor model.
     * @param deviceSerial the device serial.
     * @param interfaceName the PHYSICAL interface name on the device.
     * @return true only if this physical interface is trunk.
     */
    public static boolean isTrunkingInterface(HierarchyMonitorModel monitorModel, DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);

        if (rmm != null && rmm.getInterfaceConfiguration() != null) {
            InterfaceConfiguration l2DeviceConfig = rmm.getInterfaceConfiguration();

            if (l2DeviceConfig != null) {
                InterfaceInfoMap interfaceInfoMap = l2DeviceConfig.getInterfaceInfoMap();
                // The name is resolved to its SNMP index through the device's interface map. An
                // unknown name, a missing router model or a missing configuration all give false.
                Integer ifIndex = interfaceInfoMap.getIndexFromInterfaceName(interfaceName);
                if (ifIndex != null) {
                    return l2DeviceConfig.isTrunking(ifIndex);
                }
            }
        }

        return false;
    }

    /**
     * Return all the VLAN indexes.
     * @param configManager the config manager.
     * @param monitorModel  the monitorModel.
     * @return set of all VLAN indexes found in all devices.
     */
    public static Set<Integer> getAllVlanIndexes(SdfConfigManager configManager, HierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);

        // Union across all devices: the linked set drops repeats and keeps first-seen order.
        // Devices with no router model or no configuration add nothing.
        Set<Integer> vlanIndexes = new LinkedHashSet<>();
        for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
            RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
            final InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
            if (ifConfig != null) {
                vlanIndexes.addAll(ifConfig.getAllVlanIndexes());
            }
        }
        return vlanIndexes;
    }

    /**
     * Compute and return the selected VLAN indexes.
     * @param deviceSerial the device serial.
     * @param clientServices used for configManager and monitorModel
     * @return immutable pair of {allSelectedVlanIndexes, allSelectableVlanIndexes}.  Note that allSelectedVlanIndexes
     * has to be intersection between (deviceSettings and the layer2 deviceConfig for the device.
     */
    public static Pair<Set<Integer>, Set<Integer>> getSelectedAndSelectableVlanIndexPair(DeviceSerial deviceSerial, ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);

        SdfConfigManager configManager = clientServices.getSdfConfigManager();
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        // With no stored settings, nothing is selected.
        Set<Integer> selectedVlanIndexes = deviceSettings != null ? deviceSettings.getSelectedVlanIndexes() : Collections.emptySet();
        Set<Integer> selectableVlanIndexes = Collections.emptySet();

        HierarchyMonitorModel monitorModel = clientServices.getHierarchyMonitorModel();
        if (monitorModel != null) {
            RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
            if (rmm != null) {
                InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
                if (ifConfig != null) {
                    selectableVlanIndexes = ifConfig.getAllSelectableVlanIndexes();
                    // Stored selections are capped to what the device currently offers, e.g.
                    // settings {1, 10, 20} and selectable {1, 20, 30} give selected {1, 20}.
                    // Without a monitor model, router model or configuration, the stored selection
                    // is returned unfiltered with an empty selectable set.
                    selectedVlanIndexes = CollectionUtils.setIntersection(new Collection[]{selectedVlanIndexes,
                            selectableVlanIndexes});
                }
            }
        }

        return ImmutablePair.makePair(selectedVlanIndexes, selectableVlanIndexes);
    }

    /**
     * Get the VlanMonitorModel given the interface name.
     * @param monitorModel the current (parent) monitor model from which to copy.
     * @param router       must be non-null.
     * @param interfaceName must be non-null and non-empty.
     * @return the VlanMonitorModel instance if it can be found or null if cannot be found.
     */
    public static VlanMonitorModel getVlanMonitorModel(HierarchyMonitorModel monitorModel, RouterMonitorModel router, String interfaceName) {
        ValidationUtils.checkNull(router);
        ValidationUtils.checkEmptyString(interfaceName);

        // Names like "Vlan5" are looked up directly by index. Any other name is treated as a
        // possible VLAN member port.
        Integer vlanIndex = parseVlanIndexFromName(interfaceName);
        if (vlanIndex == null) {
            InterfaceConfiguration ifConfig = router.getInterfaceConfiguration();
            if (ifConfig == null) {
                return null;
            }

            // The first VLAN that lists this exact interface name as a member and has a model
            // wins. A matching VLAN without a model lets the search continue.
            for (Vlan vlan : ifConfig.getVlanAll()) {
                // look for matching interfaceName and if exists, copy the vlan model at that index.
                Set<InterfaceInfoV3> members = vlan.getMembership();
                for (InterfaceInfoV3 l2IfInfo : members) {
                    if (interfaceName.equals(l2IfInfo.getInterfaceName())) {
                        // found a match
                        VlanMonitorModel originalVlanModel = monitorModel.getVlan(router.getSerial(), vlan.getVlanIndex());
                        if (originalVlanModel != null) {
                            // This path hands back a copy, while the index path returns the
                            // monitor model's result as is.
                            return originalVlanModel.copy();
                        }
                    }
                }
            }

            return null;
        } else {
            // look up the vlan model using the VLAN index.
            VlanMonitorModel vlanMonitorModel = monitorModel.getVlan(router.getSerial(), vlanIndex);
            return vlanMonitorModel;
        }
    }

    public static void logInterfaceInfoConnection(String systemName, String ifName, String layerType, String source,
                                                  InterfaceInfoConnection ifInfoConnection) {
    }

    public static InterfaceId getVlanInterfaceId(DeviceSerial deviceSerial, Vlan vlan, InterfaceInfoMap interfaceInfoMap) {
        // The ID is built from the standard VLAN name for the index alone.
        String interfaceName = LanUtils.getStandardVlanName(vlan.getVlanIndex());
        return new InterfaceId(deviceSerial, interfaceName);
    }
}
