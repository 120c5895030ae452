/*
 * Builds the topology view model of one device: a TopologyDeviceModel holding its interface
 * models, plus a map that pairs selected tunnel interfaces with related selected interfaces.
 * getTopologyDeviceModel takes the serial, system name and address from live device info, or from
 * historical info when live info is absent, then calls createInterfaceModels.
 * createInterfaceModels always starts with the special interface names. It then builds interfaces
 * either from device settings (no interface configuration, or a virtual device) or from the
 * interface configuration, and adds VLAN entries in both cases. Every method is static, and the
 * logger is the only shared state.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory class to facilitate the creation of TopologyDeviceModel and related objects.
 */
public class TopologyDeviceModelFactory {
    /**
     * Records address and subnet parse failures for virtual-device interfaces, so one bad entry
     * does not stop the model from being built.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only static members, so the class is never instantiated.
     */
    private TopologyDeviceModelFactory() {
    }

    /**
     * Builds a lookup from interface name to InterfaceId. If two ids share a name, the one
     * iterated last wins. A null or empty input returns an immutable empty map.
     */
    private static Map<String, InterfaceId> getInterfaceNameIdMap(Collection<InterfaceId> interfaceIds) {
        if (interfaceIds != null && !interfaceIds.isEmpty()) {
            Map<String, InterfaceId> interfaceNameIdMap = new HashMap<>();
            for (InterfaceId interfaceId : interfaceIds) {
                String interfaceName = interfaceId.getInterfaceName();
                interfaceNameIdMap.put(interfaceName, interfaceId);
            }

            return interfaceNameIdMap;
        }
        return Collections.emptyMap();
    }

    /**
     * Pairs each selected tunnel interface with each selected interface that configModel reports
     * as related to it, and maps both ends to the same pair. Example: with Tunnel0 and Gi0/1
     * selected and Gi0/1 related to Tunnel0, the result is {Tunnel0 -> (Tunnel0, Gi0/1), Gi0/1 ->
     * same pair}. If a tunnel has several selected related interfaces, its own key keeps only the
     * last pair built.
     */
    public static Map<InterfaceId, InterfaceIdPair> createDeviceTunnelInterfacesMap(Set<InterfaceId> selectedDeviceInterfaces,
                                                                                    ConfigModel configModel) {
        // A null selection is rejected here, before the empty check below dereferences it.
        ValidationUtils.checkNull(selectedDeviceInterfaces);

        // A null configModel or an empty selection gives an immutable empty map.
        if (configModel == null || selectedDeviceInterfaces.isEmpty()) {
            return Collections.emptyMap();
        }

        // Lets related interface names from the configuration be resolved to the selected
        // InterfaceIds in constant time.
        Map<String, InterfaceId> selectedInterfaceNameIdMap = getInterfaceNameIdMap(selectedDeviceInterfaces);

        Map<InterfaceId, InterfaceIdPair> tunnelInterfacesMap = new HashMap<>();

        for (InterfaceId selectedInterfaceId : selectedDeviceInterfaces) {
            String interfaceName = selectedInterfaceId.getInterfaceName();


            // The "Tunnel" test is a case-sensitive substring match on the name, and the name must
            // also exist in the configuration.
            if (configModel.hasInterface(interfaceName) && interfaceName.contains("Tunnel")) {

                // Interfaces related to the tunnel interface in the configuration
                List<String> relatedInterfaceNames = configModel.getRelatedInterfaces(interfaceName);
                for (String relatedInterfaceName : relatedInterfaceNames) {
                    // Related interfaces outside the selection are skipped, so only pairs whose
                    // two ends are both selected are produced.
                    if (selectedInterfaceNameIdMap.containsKey(relatedInterfaceName)) {
                        InterfaceId tunnelInterfaceId = selectedInterfaceId;
                        InterfaceId relatedInterfaceId = selectedInterfaceNameIdMap.get(relatedInterfaceName);

                        InterfaceIdPair ifIdPair = new InterfaceIdPair(tunnelInterfaceId, relatedInterfaceId);
                        tunnelInterfacesMap.put(tunnelInterfaceId, ifIdPair);
                        tunnelInterfacesMap.put(relatedInterfaceId, ifIdPair);
                    }
                }
            }
        }

        // With no pair found, the caller gets the immutable empty map instead of the empty
        // HashMap.
        if (!tunnelInterfacesMap.isEmpty()) {
            return tunnelInterfacesMap;
        }
        return Collections.emptyMap();
    }

    /**
     * Public entry that takes the serial from deviceInfo, so deviceInfo must be non-null here.
     */
    public static Set<TopologyInterfaceModel> createInterfaceModels(DeviceInfo deviceInfo,
                                                                    DeviceSettings deviceSettings,
                                                                    InterfaceConfiguration ifConfig,
                                                                    SubnetOverrideSettings subnetOverrideSettings,
                                                                    boolean getOnlySelectedInterfaces) {
        return createInterfaceModels(deviceInfo.getSerial(), deviceSettings, ifConfig, subnetOverrideSettings, getOnlySelectedInterfaces);
    }

    /**
     * Core builder shared by both entry points. The result is one set holding the special
     * interfaces, the named interfaces, and the VLAN entries.
     */
    private static Set<TopologyInterfaceModel> createInterfaceModels(DeviceSerial deviceSerial,
                                                                     DeviceSettings deviceSettings,
                                                                     InterfaceConfiguration ifConfig,
                                                                     SubnetOverrideSettings subnetOverrideSettings,
                                                                     boolean getOnlySelectedInterfaces) {

        // A set, so models that are equal under TopologyInterfaceModel's equals are kept only
        // once.
        Set<TopologyInterfaceModel> interfaces = new HashSet<>();

        //
        // Add special interfaces to this list
        //
        for (String interfaceName : TopologyUtils.SPECIAL_INTERFACE_NAMES) {
            // Special interfaces are added unconditionally with the true flag, whatever the
            // settings or configuration hold.
            TopologyInterfaceModel standardInterface = new TopologyInterfaceModel.TopologyInterfaceBuilder(deviceSerial,
                    interfaceName, true).build();
            interfaces.add(standardInterface);
        }

        final Set<String> interfaceNames;
        // Without an interface configuration no full list exists, so the selected names are used
        // even when getOnlySelectedInterfaces is false.
        if (getOnlySelectedInterfaces == true || ifConfig == null) {

            // Add Interface related Only to selected interfaces
            interfaceNames = deviceSettings.getSelectedInterfaceNames();

        } else {

            // Add All interfaces
            final Map<Integer, InterfaceInfoV3> allIfInfoMap = ifConfig.getAllInterfaceInfoMap();
            // A LinkedHashSet keeps the configuration map's iteration order and drops repeated
            // names.
            interfaceNames = new LinkedHashSet<>();
            allIfInfoMap.values().forEach(interfaceInfo -> interfaceNames.add(interfaceInfo.getInterfaceName()));

        }

        // Virtual devices always take this branch, even when ifConfig is present. Their interface
        // data comes from the manually entered nodes in the settings.
        if (ifConfig == null || deviceSettings.isVirtualDevice()) {
            //
            // No interface configuration available or virtual device: build interfaces from deviceSettings
            //

            Map<String, IfNodeForVirtualDeviceDto> virtualDeviceIfMap = (!deviceSettings.isVirtualDevice() ? null : deviceSettings.getManualIfNodeDtoMap());
            for (String selectedInterfaceName : interfaceNames) {
                TopologyInterfaceModel.TopologyInterfaceBuilder deviceInterfaceBuilder = new TopologyInterfaceModel.TopologyInterfaceBuilder(
                        deviceSerial, selectedInterfaceName, true);

                if (virtualDeviceIfMap != null) {
                    // A name missing from the manual map still yields a model, just without index
                    // or address.
                    IfNodeForVirtualDeviceDto virtualDeviceIfNode = virtualDeviceIfMap.get(selectedInterfaceName);
                    if (virtualDeviceIfNode != null) {

                        Integer ifIndex = virtualDeviceIfNode.getIfIndex();
                        if (ifIndex != null) {
                            deviceInterfaceBuilder.setIfIndex(ifIndex);
                        }

                        String ipAddressString = virtualDeviceIfNode.getIpAddress();
                        Ipv4Address ipAddress = null;
                        // A null or empty string leaves the address null. An unparsable one is
                        // logged and also leaves it null.
                        if (ipAddressString != null && !ipAddressString.isEmpty()) {
                            try {
                                ipAddress = Ipv4Address.parse(ipAddressString);
                            } catch (ParseException pe) {
                                LOGGER.warn("", pe);
                            }
                        }

                        String subnetMaskString = virtualDeviceIfNode.getSubnetMask();
                        Ipv4Address subnetIp = null;
                        if (subnetMaskString != null && !subnetMaskString.isEmpty()) {
                            try {
                                subnetIp = Ipv4Address.parse(subnetMaskString);
                            } catch (ParseException pe) {
                                LOGGER.warn("", pe);
                            }
                        }

                        try {
                            // The subnet is built only when both address and mask parsed. Any
                            // exception from building it is caught so the remaining interfaces are
                            // still processed.
                            Ipv4Subnet subnet = (ipAddress == null || subnetIp == null ? null : Ipv4Subnet.forAddressAndMask(ipAddress, subnetIp));
                            if (ipAddress != null && subnet != null) {
                                deviceInterfaceBuilder.setIpAddressAndSubnet(ipAddress, subnet);
                            }
                        } catch (Exception e) {
                            LOGGER.warn("", e);
                        }
                    }
                }

                interfaces.add(deviceInterfaceBuilder.build());
            }

            // In this branch every selected VLAN index becomes a layer-2 entry named by LanUtils.
            // Nothing checks that the VLAN exists on the device.
            Set<Integer> selectedVlanIndexes = deviceSettings.getSelectedVlanIndexes();
            for (Integer selectedVlanIndex : selectedVlanIndexes) {
                String interfaceName = LanUtils.getStandardVlanName(selectedVlanIndex);

                TopologyInterfaceModel.TopologyInterfaceBuilder vlanInterface = new TopologyInterfaceModel
                        .TopologyInterfaceBuilder(deviceSerial, interfaceName, true);
                vlanInterface.setLayer(2);

                interfaces.add(vlanInterface.build());
            }
        } else {
            //
            // Interface configuration is available: build interfaces from it
            //

            for (String selectedInterfaceName : interfaceNames) {
                TopologyInterfaceModel.TopologyInterfaceBuilder deviceIfBuilder = new TopologyInterfaceModel
                        .TopologyInterfaceBuilder(deviceSerial, selectedInterfaceName, true);

                // Names with no index, or whose index is not selectable, are skipped entirely: the
                // add further down is inside this if.
                Integer ifIndex = ifConfig.getInterfaceIndex(selectedInterfaceName);
                if (ifIndex != null && ifConfig.isSelectableInterface(ifIndex)) {

                    deviceIfBuilder.setIfIndex(ifIndex);

                    // Type and speed come from the general interface info. They are set only when
                    // that info exists, independently of the layer checks below.
                    InterfaceInfoV3 ifNode = ifConfig.getInterfaceInfo(ifIndex);
                    if (ifNode != null) {
                        InterfaceType ifType = ifNode.getInterfaceType();
                        long bandwidth = ifNode.getSpeed();
                        deviceIfBuilder.setBandwidth(bandwidth);
                        deviceIfBuilder.setInterfaceType(ifType);
                    }

                    // The layer-3 check comes first, so an index known as both layer 3 and layer 2
                    // is modeled as layer 3.
                    if (ifConfig.containsLayer3Interface(ifIndex)) {
                        deviceIfBuilder.setLayer(3);

                        InterfaceInfoV3 ifInfoL3 = ifConfig.getLayer3Interface(ifIndex);
                        final IpAddress ipAddress = ifInfoL3.getIpAddress();

                        // Candidacy here is decided by ifIndex. The subinterface case below
                        // decides it by the builder's interface id instead.
                        final boolean isSubnetOverrideCandidate = TopologyUtils.isSubnetOverrideCandidate(ifIndex.intValue(), ifConfig);
                        if (isSubnetOverrideCandidate) {
                            deviceIfBuilder.setIsSubnetOverrideCandidate();
                        }

                        // The subnet is attached only when TopologyUtils.hasSubnet, which also
                        // receives the override settings, approves it. Otherwise the interface
                        // gets the address alone.
                        final Ipv4Subnet subnet = TopologyUtils.hasSubnet(deviceSerial, ifIndex.intValue(), ifConfig, subnetOverrideSettings) ? ifInfoL3.getSubnet() : null;

                        if (ipAddress != null) {
                            if (subnet != null) {
                                deviceIfBuilder.setIpAddressAndSubnet(ipAddress, subnet);
                            } else {
                                deviceIfBuilder.setIpAddress(ipAddress);
                            }
                        }

                        deviceIfBuilder.setIsTrunking(ifConfig.isTrunking(ifIndex));
                        deviceIfBuilder.setIsSubinterfaceParent(ifConfig.isSubinterfaceParent(ifIndex));

                        List<Vlan> vlans = ifConfig.getVlanFromIfIndex(ifIndex);
                        if (!vlans.isEmpty()) {
                            // VLAN indexes are collected as shorts because
                            // setAssociatedVlanIndexes takes a Set of Short.
                            Set<Short> vlanIndexes = new HashSet<>(vlans.size());
                            for (Vlan vlan : vlans) {
                                vlanIndexes.add((short) vlan.getVlanIndex());
                            }
                            deviceIfBuilder.setAssociatedVlanIndexes(vlanIndexes);
                        }

                        // For a layer-3 interface, the associated indexes are those of its layer-2
                        // member interfaces.
                        Set<InterfaceInfoV3> associatedL2Ifs = ifConfig.getMembershipForL3IfIndex(ifIndex);
                        if (!associatedL2Ifs.isEmpty()) {
                            Set<Integer> associatedInterfaceIndexes = new HashSet<>(associatedL2Ifs.size());
                            for (InterfaceInfoV3 associatedL2If : associatedL2Ifs) {
                                associatedInterfaceIndexes.add(associatedL2If.getIfIndex());
                            }
                            deviceIfBuilder.setAssociatedIfIndexes(associatedInterfaceIndexes);
                        }

                    } else if (ifConfig.containsLayer2Interface(ifIndex)) {
                        deviceIfBuilder.setLayer(2);

                        // The layer-2 info is read here but used only by the subinterface branch
                        // below.
                        InterfaceInfoV3 ifInfoL2 = ifConfig.getLayer2Interface(ifIndex);

                        deviceIfBuilder.setIsTrunking(ifConfig.isTrunking(ifIndex));

                        List<Vlan> vlans = ifConfig.getVlanFromIfIndex(ifIndex);
                        if (!vlans.isEmpty()) {
                            Set<Short> vlanIndexes = new HashSet<>(vlans.size());
                            for (Vlan vlan : vlans) {
                                vlanIndexes.add((short) vlan.getVlanIndex());
                            }
                            deviceIfBuilder.setAssociatedVlanIndexes(vlanIndexes);
                        }

                        // Reverse direction of the layer-3 case: the layer-3 interfaces this
                        // layer-2 interface belongs to.
                        Set<InterfaceInfoV3> associatedL3Ifs = ifConfig.getL3AssociationForL2IfIndex(ifIndex);
                        if (!associatedL3Ifs.isEmpty()) {
                            Set<Integer> associatedInterfaceIndexes = new HashSet<>(associatedL3Ifs.size());
                            for (InterfaceInfoV3 associatedL3If : associatedL3Ifs) {
                                associatedInterfaceIndexes.add(associatedL3If.getIfIndex());
                            }
                            deviceIfBuilder.setAssociatedIfIndexes(associatedInterfaceIndexes);
                        }

                        // Layer-2 subinterfaces can still carry an address. They get the
                        // override-candidate check and, when hasSubnet approves, address and
                        // subnet from the layer-2 info.
                        if (ifConfig.isSubinterface(ifIndex)) {
                            deviceIfBuilder.setIsSubinterface(true);

                            final boolean isSubnetOverrideCandidate = TopologyUtils.isSubnetOverrideCandidate(deviceIfBuilder.getInterfaceId(), ifConfig);
                            if (isSubnetOverrideCandidate) {
                                deviceIfBuilder.setIsSubnetOverrideCandidate();
                            }

                            if (TopologyUtils.hasSubnet(deviceSerial, ifIndex.intValue(), ifConfig, subnetOverrideSettings)) {
                                final IpAddress ipAddress = ifInfoL2.getIpAddress();
                                final Ipv4Subnet subnet = ifInfoL2.getSubnet();
                                deviceIfBuilder.setIpAddressAndSubnet(ipAddress, subnet);
                            }
                        }
                    }

                    interfaces.add(deviceIfBuilder.build());
                }
            }

            // A copy, so removing stale VLANs below does not touch the set owned by
            // deviceSettings. It also keeps the settings' order.
            Set<Integer> selectedVlanIndexes = new LinkedHashSet<>(deviceSettings.getSelectedVlanIndexes());
            for (Iterator<Integer> iterator = selectedVlanIndexes.iterator(); iterator.hasNext(); ) {
                int selectedVlanIndex = iterator.next();
                // A null result means the device configuration no longer knows this VLAN index.
                Vlan vlan = ifConfig.getVlan(selectedVlanIndex);

                if (vlan == null) {
                    // The selected VLAN no longer exists on the device; drop it from the local selection.
                    iterator.remove();
                } else {
                    // A VLAN that has an SVI gets no separate VLAN entry here. Only VLANs without
                    // one are modeled as layer-2 entries.
                    boolean hasSvi = ifConfig.hasSvi(selectedVlanIndex);
                    if (!hasSvi) {
                        String interfaceName = LanUtils.getStandardVlanName(selectedVlanIndex);
                        TopologyInterfaceModel.TopologyInterfaceBuilder vlanInterface = new TopologyInterfaceModel
                                .TopologyInterfaceBuilder(deviceSerial, interfaceName, true);
                        vlanInterface.setLayer(2);

                        int ifIndex = vlan.getIfIndex();
                        // The type comes from the interface in the selectable set at the VLAN's
                        // own ifIndex. If there is none, the type stays unset.
                        InterfaceInfoV3 ifNode = ifConfig.getInterfaceFromSelectableSet(ifIndex);
                        if (ifNode != null) {
                            InterfaceType ifType = ifNode.getInterfaceType();
                            vlanInterface.setInterfaceType(ifType);
                        }

                        interfaces.add(vlanInterface.build());
                    }
                }
            }

            // Adds every device VLAN that is neither selected nor backed by an SVI, with the false
            // flag. Example: selection {10, 99}, device VLANs {10, 20, 30}, SVI on 30: 99 was
            // removed above, 10 was added with true, 20 is added here with false, 30 is never
            // added.
            List<Vlan> allVlans = ifConfig.getVlanAll();
            for (Vlan vlan : allVlans) {
                int vlanIndex = vlan.getVlanIndex();
                // The int is autoboxed to Integer, so the lookup matches the Integer elements of
                // the pruned copy.
                if (!selectedVlanIndexes.contains(vlanIndex)) {

                    boolean hasSvi = ifConfig.hasSvi(vlanIndex);
                    if (!hasSvi) {

                        String interfaceName = LanUtils.getStandardVlanName(vlanIndex);
                        TopologyInterfaceModel deviceInterface = new TopologyInterfaceModel
                                .TopologyInterfaceBuilder(deviceSerial, interfaceName, false).setLayer(2).build();
                        interfaces.add(deviceInterface);

                    }
                }
            }
        }

        // Callers get a read-only view of the built set.
        return Collections.unmodifiableSet(interfaces);
    }

    /**
     * Builds the full device model from live or historical identity data plus the interface
     * models. ParseException appears in the throws clause, but the body shown catches parse
     * failures internally.
     */
    public static TopologyDeviceModel getTopologyDeviceModel(DeviceInfo deviceInfo,
                                                             HistoricalDeviceInfo2 historicalDeviceInfo,
                                                             DeviceSettings deviceSettings,
                                                             InterfaceConfiguration interfaceConfiguration,
                                                             SubnetOverrideSettings subnetOverrideSettings,
                                                             boolean getOnlySelectedInterfaces) throws ParseException {

        // Either source is enough. When both are given, the live deviceInfo is used and
        // historicalDeviceInfo is ignored.
        if (deviceInfo == null && historicalDeviceInfo == null) {
            throw new IllegalArgumentException("Both deviceInfo and historicalDeviceInfo cannot be null");
        }

        // deviceSettings is always dereferenced in createInterfaceModels. subnetOverrideSettings
        // is checked here so a null cannot reach the subnet checks.
        ValidationUtils.checkNull(deviceSettings);
        ValidationUtils.checkNull(subnetOverrideSettings);

        final DeviceSerial deviceSerial;
        final String systemName;
        final IpAddress deviceIpAddress;
        if (deviceInfo != null) {
            deviceSerial = deviceInfo.getSerial();
            systemName = deviceInfo.getSystemName();
            deviceIpAddress = deviceInfo.getAddress();
        } else {
            deviceSerial = historicalDeviceInfo.getDeviceSerial();
            systemName = historicalDeviceInfo.getDeviceSystemName();
            deviceIpAddress = historicalDeviceInfo.getDeviceAddress();
        }

        // The device identity combines the serial with the system name taken from whichever source
        // was chosen.
        final DeviceId deviceId = new DeviceId(deviceSerial, systemName);
        final Set<TopologyInterfaceModel> interfaceModels = createInterfaceModels(deviceSerial, deviceSettings, interfaceConfiguration, subnetOverrideSettings, getOnlySelectedInterfaces);
        // Marks the model as loaded when full interface data could be used: a virtual device's
        // manual entries or an available configuration. A non-virtual device without configuration
        // is not loaded.
        final boolean isLoaded = deviceSettings.isVirtualDevice() || interfaceConfiguration != null;

        return new TopologyDeviceModel(deviceId, deviceIpAddress, isLoaded, interfaceModels);
    }
}
