/*
 * Collects the discovery view of a whole run: one ExtendedDeviceDiscoveryModel per device serial,
 * per-serial lists of interface and VLAN rows, and maps of group and site models. One constructor
 * builds devices, interfaces and VLANs from a DiscoveryModel and leaves the group and site maps
 * empty. The other constructors take ready-made maps and keep them as given. The getSorted methods
 * copy map contents into new lists before sorting, so the maps are never reordered, while the
 * plain map getters return the live maps.
 */
package com.melritix.lanet.commons.core.discovery.model.extended;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.node.NodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedDiscoveryModel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * True from the DiscoveryModel constructor and from the five-map constructor; only the
     * six-argument constructor can set it to false.
     */
    private final boolean isUseDefaultSnmpConnectionSettings;
    private final Map<String, ExtendedGroupModel> extGroupModels;
    private final Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels;
    /**
     * Keyed by the same serials as extDeviceModels. A device whose settings model is null has no
     * entry here or in deviceVlanModelsMap.
     */
    private final Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap;
    private final Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap;
    private final Map<String, ExtendedSiteModel> extSiteModels;


    /**
     * Walks devices in the order given by getAllDeviceModelsSorted; every device wrapper is
     * created selected and bound to the same nodeInfo.
     */
    public ExtendedDiscoveryModel(DiscoveryModel discoveryModel, NodeInfo nodeInfo) {
        this.extGroupModels = new HashMap<>();
        this.extDeviceModels = new HashMap<>();
        this.deviceInterfaceModelsMap = new HashMap<>();
        this.deviceVlanModelsMap = new HashMap<>();
        this.extSiteModels = new HashMap<>();
        this.isUseDefaultSnmpConnectionSettings = true;
        List<DeviceModel> deviceModels = discoveryModel.getAllDeviceModelsSorted();

        for (DeviceModel deviceModel : deviceModels) {
            DeviceSerial serial = deviceModel.getDeviceInfoModel().getSerial();
            ExtendedDeviceDiscoveryModel extDeviceModel = new ExtendedDeviceDiscoveryModel(deviceModel, nodeInfo, true);

            // The first device with a given serial wins, and any later device with that serial is
            // logged and dropped along with its interfaces and VLANs. For example, two devices
            // sharing a serial produce one map entry, holding whichever came first in the sorted
            // list.
            if (extDeviceModels.get(serial) == null) {
                extDeviceModels.put(serial, extDeviceModel);
                // Interface and VLAN lists are built only when settings exist, so
                // getSortedExtInterfaceDiscoveryModels and getSortedExtVlanDiscoveryModels return
                // empty lists for devices without settings.
                DeviceSettingsModel deviceSettingsModel = deviceModel.getDeviceSettingsModel();
                if (deviceSettingsModel != null) {

                    // get interfaces for device model
                    List<ExtendedInterfaceDiscoveryModel> extInterfaceModelsList = deviceInterfaceModelsMap.get(serial);
                    if (extInterfaceModelsList == null) {
                        extInterfaceModelsList = new ArrayList();
                    }
                    for (ImmutableInterfaceNode interfaceNode : deviceSettingsModel.getInterfaceNodes()) {
                        // An interface is marked selected when its name appears among the selected
                        // interface names in the settings, so matching is by name, not by ifIndex.
                        boolean isSelected = deviceSettingsModel.getSelectedInterfaceNames().contains(interfaceNode.getName());
                        ExtendedInterfaceDiscoveryModel extInterfaceModel = new ExtendedInterfaceDiscoveryModel(interfaceNode.getName(),
                                interfaceNode.getIpAddress(),
                                interfaceNode.getIfIndex(),
                                interfaceNode.getSubnetMask(),
                                interfaceNode.getDescription(),
                                interfaceNode.getSpeed(),
                                isSelected);
                        extInterfaceModelsList.add(extInterfaceModel);
                    }
                    // The list is stored even when empty, so a device with settings but no
                    // interfaces maps to an empty list rather than having no key.
                    deviceInterfaceModelsMap.put(serial, extInterfaceModelsList);

                    List<ExtendedVlanDiscoveryModel> extVlanModelsList = deviceVlanModelsMap.get(serial);
                    if (extVlanModelsList == null) {
                        extVlanModelsList = new ArrayList();
                    }
                    // get vlans for device model
                    InterfaceConfiguration interfaceConfiguration = deviceSettingsModel.getInterfaceConfiguration();
                    // A null configuration or a null VLAN collection leaves the device with an
                    // empty VLAN list instead of failing.
                    if (interfaceConfiguration != null && interfaceConfiguration.getVlanAll() != null) {
                        for (Vlan vlan : interfaceConfiguration.getVlanAll()) {
                            // VLANs that have an SVI on this device are left out, so only VLANs
                            // without one become selectable rows.
                            if (!interfaceConfiguration.hasSvi(vlan.getVlanIndex())) {
                                // Selection matches the VLAN index against the selected indexes
                                // held in the settings.
                                boolean isSelected = deviceSettingsModel.getSelectedVlanIndexes().contains(vlan.getVlanIndex());
                                ExtendedVlanDiscoveryModel extVlanModel = new ExtendedVlanDiscoveryModel(vlan.getVlanIndex(), vlan.getName(), isSelected);
                                extVlanModelsList.add(extVlanModel);
                            }
                        }
                    }
                    deviceVlanModelsMap.put(serial, extVlanModelsList);
                }
            } else {
                // there is more than one device with this serial number
                LOGGER.warn("Duplicate device " + extDeviceModel.getHostName() + " is ignored");
            }
        }
    }

    public ExtendedDiscoveryModel(Map<String, ExtendedGroupModel> extGroupModels, Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels, Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap, Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap, Map<String, ExtendedSiteModel> siteModels) {
        this(extGroupModels, extDeviceModels, deviceInterfaceModelsMap, deviceVlanModelsMap, siteModels, true);
    }

    /**
     * Keeps each passed map by reference, so changes the caller later makes to those maps show
     * through this model's getters, and the reverse.
     */
    public ExtendedDiscoveryModel(Map<String, ExtendedGroupModel> extGroupModels, Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels, Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap, Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap, Map<String, ExtendedSiteModel> siteModels, boolean isUseDefaultSnmpConnectionSettings) {
        this.extGroupModels = extGroupModels;
        this.extDeviceModels = extDeviceModels;
        this.deviceInterfaceModelsMap = deviceInterfaceModelsMap;
        this.deviceVlanModelsMap = deviceVlanModelsMap;
        this.extSiteModels = siteModels;
        this.isUseDefaultSnmpConnectionSettings = isUseDefaultSnmpConnectionSettings;
    }

    public Map<String, ExtendedGroupModel> getExtendedGroupModels() {
        return extGroupModels;
    }

    public Map<String, ExtendedSiteModel> getExtendedSiteModels() {
        return extSiteModels;
    }

    public Map<DeviceSerial, ExtendedDeviceDiscoveryModel> getExtendedDeviceModelMap() {
        return extDeviceModels;
    }

    public Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> getExtendedInterfaceModelMap() {
        return deviceInterfaceModelsMap;
    }

    public Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> getExtendedVlanModelMap() {
        return deviceVlanModelsMap;
    }

    /**
     * Empty when no device is stored under that serial.
     */
    public Optional<ExtendedDeviceDiscoveryModel> getDeviceModel(DeviceSerial serial) {
        return Optional.ofNullable(extDeviceModels.get(serial));
    }

    /**
     * Orders sites by site name, ignoring case. Collections.sort is stable, so names that differ
     * only in case keep their order from the map's iteration, which a HashMap does not define.
     */
    public List<ExtendedSiteModel> getSortedExtSiteModels() {
        List<ExtendedSiteModel> sortedExtSiteModels = new ArrayList<>();
        sortedExtSiteModels.addAll(extSiteModels.values());
        Collections.sort(sortedExtSiteModels, new Comparator<ExtendedSiteModel>() {
            @Override
            public int compare(ExtendedSiteModel d1, ExtendedSiteModel d2) {
                return d1.getSite().getSiteName().compareToIgnoreCase(d2.getSite().getSiteName());
            }
        });
        return sortedExtSiteModels;
    }

    /**
     * Orders groups by name, ignoring case, into a new list on each call.
     */
    public List<ExtendedGroupModel> getSortedExtGroupModels() {
        List<ExtendedGroupModel> sortedExtGroupModels = new ArrayList<>();
        sortedExtGroupModels.addAll(extGroupModels.values());
        Collections.sort(sortedExtGroupModels, new Comparator<ExtendedGroupModel>() {
            @Override
            public int compare(ExtendedGroupModel d1, ExtendedGroupModel d2) {
                return d1.getName().compareToIgnoreCase(d2.getName());
            }
        });
        return sortedExtGroupModels;
    }

    /**
     * Sorts by getName, which is the system name, ignoring case; for example, sw-b, Core and edge
     * sort as Core, edge, sw-b.
     */
    public List<ExtendedDeviceDiscoveryModel> getSortedExtDeviceModels() {
        List<ExtendedDeviceDiscoveryModel> sortedExtDeviceModels = new ArrayList<>();
        sortedExtDeviceModels.addAll(extDeviceModels.values());
        Collections.sort(sortedExtDeviceModels, new Comparator<ExtendedDeviceDiscoveryModel>() {
            @Override
            public int compare(ExtendedDeviceDiscoveryModel d1, ExtendedDeviceDiscoveryModel d2) {
                return d1.getName().compareToIgnoreCase(d2.getName());
            }
        });
        return sortedExtDeviceModels;
    }

    /**
     * Looks up the list by the given device's serial. A serial with no list yields an empty list,
     * and the stored list itself is never reordered.
     */
    public List<ExtendedInterfaceDiscoveryModel> getSortedExtInterfaceDiscoveryModels(DeviceModel deviceModel) {
        List<ExtendedInterfaceDiscoveryModel> sortedExtInterfaceModels = new ArrayList<>();
        List<ExtendedInterfaceDiscoveryModel> interfaceList = deviceInterfaceModelsMap.get(deviceModel.getDeviceInfoModel().getSerial());
        if (interfaceList != null) {
            sortedExtInterfaceModels.addAll(interfaceList);
        }
        Collections.sort(sortedExtInterfaceModels, new Comparator<ExtendedInterfaceDiscoveryModel>() {
            @Override
            public int compare(ExtendedInterfaceDiscoveryModel i1, ExtendedInterfaceDiscoveryModel i2) {
                return i1.getName().compareToIgnoreCase(i2.getName());
            }
        });
        return sortedExtInterfaceModels;
    }

    public boolean isUseDefaultSnmpConnectionSettings() {
        return this.isUseDefaultSnmpConnectionSettings;
    }

    /**
     * Orders VLANs by index using the index object's compareTo, so the numbering decides the
     * order, not the name. An unknown serial yields an empty list.
     */
    public List<ExtendedVlanDiscoveryModel> getSortedExtVlanDiscoveryModels(DeviceModel deviceModel) {
        List<ExtendedVlanDiscoveryModel> sortedExtVlanModels = new ArrayList<>();
        List<ExtendedVlanDiscoveryModel> vlanList = deviceVlanModelsMap.get(deviceModel.getDeviceInfoModel().getSerial());
        if (vlanList != null) {
            sortedExtVlanModels.addAll(vlanList);
        }
        Collections.sort(sortedExtVlanModels, new Comparator<ExtendedVlanDiscoveryModel>() {
            @Override
            public int compare(ExtendedVlanDiscoveryModel i1, ExtendedVlanDiscoveryModel i2) {
                return i1.getVlanIndex().compareTo(i2.getVlanIndex());
            }
        });
        return sortedExtVlanModels;
    }

    /**
     * Prints every map in full, so the output grows with the number of devices, interfaces and
     * VLANs.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "[isUseDefaultSnmpConnectionSettings=" + isUseDefaultSnmpConnectionSettings +
                ", extGroupModels=" + extGroupModels +
                ", extDeviceModels=" + extDeviceModels +
                ", deviceInterfaceModelsMap=" + deviceInterfaceModelsMap +
                ", deviceVlanModelsMap=" + deviceVlanModelsMap +
                ", extSiteModels=" + extSiteModels +
                "]";
    }
}
